// Stand-in for Minecraft's LivingEntityRenderState: the render state of a living entity; adds nothing the mod reads.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
}
