// Stand-in for NeoForge's ServerLifecycleEvent: base of server start/stop events (given the server; its listeners reach it elsewhere).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public abstract class ServerLifecycleEvent extends net.neoforged.bus.api.Event {
    /** The mod's listeners reach the server elsewhere, so it is not kept here. */
    protected ServerLifecycleEvent(MinecraftServer server) { }
}
