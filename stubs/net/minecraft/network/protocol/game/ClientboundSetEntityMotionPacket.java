// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity id and its motion, taken when built.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundSetEntityMotionPacket(int id, Vec3 movement) implements net.minecraft.network.protocol.Packet<Object> {
    public ClientboundSetEntityMotionPacket(Entity entity) { this(entity.getId(), entity.getDeltaMovement()); }
}
