/*
 * Keeps the server's per-player flag for whether that player's effects are shown, and pushes it to
 * clients as EffectVisibilitySyncPayload packets. setVisible stores the flag and broadcasts only
 * when it changes. onLogin sends the joiner's state to everyone and everyone else's state to the
 * joiner, and onLogout forgets the entry. All the static methods share one ConcurrentHashMap.
 */
package by.TeldeNex.pud.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** 服务端状态缓存：默认可见，false = 隐藏 */
public final class EffectVisibilityManager {
    private EffectVisibilityManager(){}

    /**
     * A missing key means visible, and only setVisible adds entries. Because onLogout removes the
     * entry, a player is back to the visible default on the next login.
     */
    private static final Map<UUID, Boolean> VISIBILITY = new ConcurrentHashMap<>();

    public static boolean isEffectVisible(UUID playerId) {
        if (playerId == null) return true;
        Boolean v = VISIBILITY.get(playerId);
        // A null id and an absent entry both read as true, so only an explicit false hides.
        return v == null || v;
    }

    /** 服务端切换：更新缓存 + 如果状态变化广播给全服 */
    public static void setVisible(ServerPlayer player, boolean visible) {
        if (player == null) return;
        Boolean prev = VISIBILITY.put(player.getUUID(), visible);
        // put returns the old value. A first-ever set (prev null) always broadcasts, even for
        // true, while repeating the stored value sends nothing.
        if (prev != null && prev == visible) return;
        broadcastState(player, player.getUUID(), visible);
    }

    /** 登录：广播当前状态 + 把全服其他人状态同步给他 */
    public static void onLogin(ServerPlayer player) {
        if (player == null) return;
        boolean current = isEffectVisible(player.getUUID());
        // The broadcast also reaches the joining player, so their own client learns their state
        // too.
        broadcastState(player, player.getUUID(), current);

        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            // Skips the joiner, whose state the broadcast above already delivered.
            if (!other.getUUID().equals(player.getUUID())) {
                PacketDistributor.sendToPlayer(
                        player,
                        new ModNetwork.EffectVisibilitySyncPayload(
                                other.getUUID(),
                                isEffectVisible(other.getUUID())));
            }
        }
    }

    /** 登出：清缓存 */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        VISIBILITY.remove(player.getUUID());
    }

    /**
     * The player argument is used only to reach the server; when the level has no server, no
     * packet is sent.
     */
    private static void broadcastState(ServerPlayer context, UUID id, boolean visible) {
        MinecraftServer server = context.level().getServer();
        if (server == null) return;
        ModNetwork.EffectVisibilitySyncPayload payload = new ModNetwork.EffectVisibilitySyncPayload(id, visible);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }
}
