// Stand-in for Minecraft's AvatarRenderState: the render state of a player-like entity; adds nothing the mod reads.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
}
