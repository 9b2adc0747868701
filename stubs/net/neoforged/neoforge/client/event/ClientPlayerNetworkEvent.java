// Stand-in for NeoForge's ClientPlayerNetworkEvent: posted when the local player joins (LoggingIn) or leaves (LoggingOut) a world.
package net.neoforged.neoforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
