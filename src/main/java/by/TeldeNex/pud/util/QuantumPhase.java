/*
 * Detects the quantumized effect on a living entity by comparing each active effect's registry id
 * with EFFECT_ID. It also lets a caller switch off the entity's physics when that effect is
 * present. notePhaseApplied logs a single info line the first time it is called.
 */
package by.TeldeNex.pud.util;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 量子化效果判定与碰撞穿透辅助。
 */
public final class QuantumPhase {
    private QuantumPhase() {}

    public static final Identifier EFFECT_ID = Identifier.fromNamespaceAndPath("pu_dragon", "quantumized");

    public static boolean isQuantumized(LivingEntity entity) {
        if (entity == null) return false;
        for (MobEffectInstance inst : entity.getActiveEffects()) {
            // Effects without a registry key are skipped rather than matched.
            Optional<ResourceKey<MobEffect>> key = inst.getEffect().unwrapKey();
            if (key.isPresent() && key.get().identifier().equals(EFFECT_ID)) return true;
        }
        return false;
    }

    /**
     * 若实体带量子化效果且尚未 noPhysics，则置 noPhysics=true 并返回 true；
     * 否则不做修改并返回 false。
     */
    public static boolean forceNoPhysics(LivingEntity entity) {
        if (entity == null) return false;
        // An entity that already has noPhysics set is left as it is and reports false, so true
        // means this call made the change. Nothing here ever turns physics back on.
        if (entity.noPhysics) return false;
        if (isQuantumized(entity)) {
            entity.noPhysics = true;
            return true;
        }
        return false;
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger("PuDragon-Quantum");
    /**
     * Set on the first call to notePhaseApplied, so the message appears once per process.
     */
    private static boolean loggedOnce = false;

    public static void notePhaseApplied() {
        if (!loggedOnce) {
            loggedOnce = true;
            LOGGER.info("[PuDragon] quantumized noPhysics bridge ACTIVE (Entity.move injection) - collision bypass enabled");
        }
    }

}
