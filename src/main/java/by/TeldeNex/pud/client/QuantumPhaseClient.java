package by.TeldeNex.pud.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Клиентское состояние квантового сквоза локального игрока. Сервер сообщает о смене состояния
 * через {@link #accept(boolean)}; {@link #isActive()} отвечает, активна ли фаза по данным сервера.
 */
public final class QuantumPhaseClient {

    private static final Identifier QUANTUM_ID = Identifier.fromNamespaceAndPath("pu_dragon", "quantumized");

    /**
     * Written by the server-message handler and read by the client tick, so it is volatile;
     * applied is only touched on the client thread.
     */
    private static volatile boolean serverPhaseActive = false;
    private static boolean applied = false;

    private QuantumPhaseClient() { }

    public static void accept(boolean active) {
        serverPhaseActive = active;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Leaving the phase clears noPhysics at once, but only if this class set it; spectators
        // keep theirs.
        if (p != null && !active && applied) {
            if (!p.isSpectator()) p.noPhysics = false;
            applied = false;
        }
    }

    public static boolean isActive() { return serverPhaseActive; }

    /**
     * Вызывается каждый клиентский тик. Фаза считается активной, если её сообщил сервер
     * ЛИБО локальный игрок несёт эффект pu_dragon:quantumized. Пока фаза активна, у игрока
     * включён noPhysics; при выходе из фазы он снимается (кроме режима наблюдателя).
     */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // No player means the world was left, so both flags reset and a stale phase cannot carry
        // into the next world.
        if (p == null) { serverPhaseActive = false; applied = false; return; }
        boolean effectPresent = false;
        for (MobEffectInstance mi : p.getActiveEffects()) {
            Optional<ResourceKey<MobEffect>> key = mi.getEffect().unwrapKey();
            if (key.isPresent() && key.get().identifier().equals(QUANTUM_ID)) {
                effectPresent = true;
                break;
            }
        }
        // The effect alone is enough, so the phase holds even before or without the server
        // message.
        boolean wantPhase = serverPhaseActive || effectPresent;
        if (!wantPhase) {
            if (applied) {
                if (!p.isSpectator()) p.noPhysics = false;
                applied = false;
            }
            return;
        }
        // noPhysics is set again every tick while the phase is wanted, in case something else
        // cleared it.
        if (!p.noPhysics) p.noPhysics = true;
        applied = true;
    }
}
