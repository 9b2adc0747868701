// Stand-in for NeoForge's RenderLivingEvent: only named by files kept out of the build; no members.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent<T extends net.minecraft.world.entity.LivingEntity, S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M> extends net.neoforged.bus.api.Event {
    public static class Pre<T extends net.minecraft.world.entity.LivingEntity, S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M> extends net.neoforged.neoforge.client.event.RenderLivingEvent<T, S, M> implements net.neoforged.bus.api.ICancellableEvent {
    }
}
