// Stand-in for NeoForge's RenderPlayerEvent: only named by files kept out of the build; no members.
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderPlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}
