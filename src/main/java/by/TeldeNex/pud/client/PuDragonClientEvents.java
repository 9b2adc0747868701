package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.network.ModNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side connection event hooks.
 *
 * <p>On login, reports {@link ModConfigClient#effectsMasterEnabled} to the
 * server; on logout, clears all client-side caches.</p>
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class PuDragonClientEvents {

    /**
     * This class is used only as an event subscriber, never instantiated.
     */
    private PuDragonClientEvents() {}

    /**
     * Fires when the local player has joined a server (or singleplayer
     * integrated) and sends the effect visibility setting.
     */
    @SubscribeEvent
    public static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // The server receives the client's setting on every join, because it may not remember it
        // from an earlier session.
        ModNetwork.sendEffectVisibility(ModConfigClient.effectsMasterEnabled && ModConfigClient.showMyEffectsToOthers);
    }

    /**
     * Fires when the local client leaves its current server. All cached
     * state is dropped so nothing carries over into the next world.
     */
    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        by.TeldeNex.pud.client.EffectVisibilityClientCache.clear();
        by.TeldeNex.pud.client.LockWarningClientCache.clear();
        by.TeldeNex.pud.client.TargetScanClientCache.clear();
        by.TeldeNex.pud.client.StrikeClientCache.clearAll();
        // Resetting the lock cache and the other handlers here keeps a stale lock, highlight or
        // overlay from showing in the next world.
        ProjectileLockClientCache.clear();
        QuantumHighlightHandler.clearLockedTarget();
        ClientVisualEffectHandler.clearActiveEffects();
        RadiationNoiseOverlay.reset();
    }
}
