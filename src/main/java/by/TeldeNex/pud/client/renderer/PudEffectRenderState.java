package by.TeldeNex.pud.client.renderer;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * One render state shared by all effect renderers. Each renderer fills only the fields it draws
 * with; the rest keep their defaults.
 */
public class PudEffectRenderState extends EntityRenderState {
    public float radius;
    public float alpha;
    public float red;
    public float green;
    public float blue;
    /** Seconds for shader entities, ticks for the tactical nuke. */
    public float time;
    /**
     * Null when a renderer does not fill it, and passed unchanged to canRenderOwner.
     */
    public UUID ownerUUID;
    /** Beam endpoints relative to the entity position; null when the entity has no beam. */
    public Vec3 beamStart;
    public Vec3 beamEnd;
    public int pattern;
    public float rotation;
    public String effectId;
    public float progress;
    public boolean white;
    public int lifeTicks;
    public float yawDeg;
    public float pitchDeg;
}
