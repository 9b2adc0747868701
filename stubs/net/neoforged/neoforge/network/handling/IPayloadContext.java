// Stand-in for NeoForge's IPayloadContext: the receiving side's player and its main-thread work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player who sent it (server side), or the client's own player (client side). */
    Player player();

    /** Runs the task on the receiving side's main thread, at its next tick's drain of the queue. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
