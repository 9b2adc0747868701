// Stand-in for Minecraft's Camera: follows the view entity; position and rotation are accepted but not kept (nothing reads them); renders nothing.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;

    /** Follows the client's camera entity: its interpolated eye position and its rotation. */
    public void alignWithEntity(float partialTick) {
        entity = Minecraft.getInstance().getCameraEntity();
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
    }

    public Entity entity() { return entity; }

    /** Nothing is drawn from the camera here, so its position and rotation are not kept. */
    protected void setPosition(Vec3 position) { }

    protected void setRotation(float yaw, float pitch) { }
}
