// Stand-in helper (no NeoForge counterpart): the in-process "connection": payload registry, encode/decode, delivery on the receiving side's next tick.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalNetwork {
    private static final Logger LOG = LoggerFactory.getLogger("LocalNetwork");
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}
    private static final Map<Identifier, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<Identifier, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Queue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();

    private LocalNetwork() {}

    public static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<Identifier, Entry<?>> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered for the " + (toServer ? "server" : "client"));
    }

    /** Server -> client. Only the player whose client runs in this process receives it; others have no connection. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Entry<?> e = lookup(TO_CLIENT, payload, "client");
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null || !local.getUUID().equals(target.getUUID())) return;
        deliver(e, payload, local, CLIENT_WORK::add);
    }

    /** Client -> server, handled as sent by the given server player, on its server's task queue (run at the next server tick). */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        MinecraftServer server = sender.getServer();
        deliver(lookup(TO_SERVER, payload, "server"), payload, sender, task -> server.submit(() -> guarded(task)));
    }

    /** Run by the client at each tick: received payloads' handlers and the work they enqueue. */
    public static void runClientWork() {
        // Keeps polling until the queue is empty, so work a handler enqueues during this drain
        // runs in the same call.
        for (Runnable r; (r = CLIENT_WORK.poll()) != null; ) guarded(r);
    }

    private static Entry<?> lookup(Map<Identifier, Entry<?>> map, CustomPacketPayload payload, String side) {
        Entry<?> e = map.get(payload.type().id());
        if (e == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the " + side);
        return e;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Entry<T> e, CustomPacketPayload payload, Player receiver, Consumer<Runnable> queue) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        e.codec().encode(buf, (T) payload);
        // The payload is encoded and decoded so the handler receives a decoded copy, not the sent
        // object; bytes left over drop it with only a log entry.
        T copy = e.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            LOG.error("Payload {} was larger than expected, found {} bytes extra whilst reading it; dropped", payload.type().id(), buf.readableBytes());
            return;
        }
        IPayloadContext ctx = new IPayloadContext() {
            @Override public Player player() { return receiver; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> f = new CompletableFuture<>();
                queue.accept(() -> { task.run(); f.complete(null); });
                return f;
            }
        };
        // On the client the handler runs only when runClientWork drains the queue, never during
        // the send call itself.
        queue.accept(() -> e.handler().handle(copy, ctx));
    }

    private static void guarded(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            LOG.error("Failed to handle a payload task", ex);
        }
    }
}
