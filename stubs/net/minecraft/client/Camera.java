// Stand-in for Minecraft's Camera: the view entity, eye position and rotation, kept in fields; renders nothing.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;

    /** Follows the client's camera entity: its interpolated eye position and its rotation. */
    public void alignWithEntity(float partialTick) {
        entity = Minecraft.getInstance().getCameraEntity();
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
    }

    public Entity entity() { return entity; }
    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }

    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }
}
