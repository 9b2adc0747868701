/*
 * Keeps a client-side per-player map of effect visibility flags and a render check that combines
 * them with client config switches.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class EffectVisibilityClientCache {

    private EffectVisibilityClientCache() {}

    /**
     * Players with no entry count as visible. set overwrites an entry, and clear drops them all.
     */
    private static final Map<UUID, Boolean> REMOTE_VISIBILITY = new ConcurrentHashMap<>();

    public static void set(UUID playerId, boolean visible) {
        if (playerId == null) return;
        REMOTE_VISIBILITY.put(playerId, visible);
    }

    public static void clear() {
        REMOTE_VISIBILITY.clear();
    }

    public static boolean isVisible(@org.jetbrains.annotations.Nullable UUID playerId) {
        if (playerId == null) return true;
        Boolean visible = REMOTE_VISIBILITY.get(playerId);
        return visible == null || visible;
    }

    /**
     * Nothing renders while the master switch is off. Otherwise ownerless effects and the local
     * player's own always render, and another player's effects need both the config option and a
     * visible flag.
     */
    public static boolean canRenderOwner(@org.jetbrains.annotations.Nullable UUID ownerId) {
        if (!ModConfigClient.effectsMasterEnabled) return false;
        if (ownerId == null) return true;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && ownerId.equals(mc.player.getUUID())) {
            return true;
        }

        return ModConfigClient.showOtherPlayerEffects && isVisible(ownerId);
    }
}
