package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.BreathProjectileEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

/** Beam from the breath's start point to its moving head, fading over the projectile's life. */
public class BreathProjectileRenderer extends EntityRenderer<BreathProjectileEntity, PudEffectRenderState> {
    /** Same as BreathProjectileEntity's life. */
    private static final int MAX_LIFE = 60;

    public BreathProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean affectedByCulling(BreathProjectileEntity entity) {
        // The beam reaches back to the start point, far outside the entity's own box.
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(BreathProjectileEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.ownerUUID = entity.getEffectOwnerUUID();
        state.lifeTicks = entity.getLifeTicks();
        // The head is the entity position, so endpoints are stored relative to it as for beams.
        Vec3 pos = entity.position();
        state.beamStart = entity.getStart().subtract(pos);
        state.beamEnd = entity.getEnd().subtract(pos);
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderBreathProj) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        // Fades linearly from 0.85 at tick 0 to 0 at MAX_LIFE. At 30 ticks alpha is 0.425. The min
        // keeps it at 0 rather than negative past 60 ticks.
        float alpha = 0.85f * (1f - Math.min(1f, state.lifeTicks / (float) MAX_LIFE));
        // A faded beam is skipped, and so is a state whose endpoints were never filled, so the
        // geometry callback never reads a null endpoint.
        if (alpha <= 0.01f || state.beamStart == null || state.beamEnd == null) return;

        Vec3 s = state.beamStart;
        Vec3 e = state.beamEnd;
        // 0.6 is the band width. The colour is a pale violet.
        collector.submitCustomGeometry(poseStack, ModRenderTypes.BEAM, (pose, buffer) ->
                ModRenderUtils.drawTexturedBeam(pose, buffer,
                        (float) s.x, (float) s.y, (float) s.z, (float) e.x, (float) e.y, (float) e.z,
                        0.6f, 0.45f, 1.0f, 0.35f, alpha));
    }
}
