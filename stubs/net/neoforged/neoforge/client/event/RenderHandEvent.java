// Stand-in for NeoForge's RenderHandEvent: posted before the first-person hand is drawn; cancel to hide it.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
