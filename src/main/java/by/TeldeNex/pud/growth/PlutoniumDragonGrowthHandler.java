/*
 * Keeps seven transient attribute modifiers, sized by growth stage 0–3, on players whose dragon
 * species is plutonium_dragon. Each server tick the stage is derived from growth progress through
 * configurable thresholds. The modifiers are rebuilt when the stage differs from the one cached in
 * the player's persistent data, or when any modifier is missing or has the wrong amount. The
 * per-stage bonus tables start from built-in defaults, and loadBonusesFromConfig replaces them
 * with config values that are never below those defaults. getStageLevel and getStageNameKey expose
 * the stage to other code, such as GrowthHungerHandler.
 */
package by.TeldeNex.pud.growth;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Применяет/снимает модификаторы атрибутов ТОЛЬКО для дракона pu_dragon:plutonium_dragon.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class PlutoniumDragonGrowthHandler {

    /**
     * Compared with the registry key of the dragon's species in isPlutoniumDragon.
     */
    private static final Identifier PLUTONIUM_DRAGON_ID = Pu_Dragon.res("plutonium_dragon");

    /**
     * Modifier ids. applyMod removes an id before adding it, so each attribute carries at most one
     * modifier per id from this class.
     */
    private static final Identifier SPEED_MOD_ID         = Pu_Dragon.res("growth_speed");
    private static final Identifier FLIGHT_SPEED_MOD_ID  = Pu_Dragon.res("growth_flight_speed");
    private static final Identifier ARMOR_MOD_ID         = Pu_Dragon.res("growth_armor");
    private static final Identifier ARMOR_TOUGH_MOD_ID   = Pu_Dragon.res("growth_armor_toughness");
    private static final Identifier REACH_MOD_ID         = Pu_Dragon.res("growth_reach");
    private static final Identifier KNOCKBACK_MOD_ID     = Pu_Dragon.res("growth_knockback");
    private static final Identifier PENALTY_RESIST_MOD_ID = Pu_Dragon.res("growth_penalty_resist");

    /**
     * The persistent-data entry holds "level_N" for the last applied stage and is copied to the
     * new entity in onPlayerClone.
     */
    private static final String LAST_LEVEL_KEY = "pu_dragon_last_growth_level";

    // ── Дефолтики ────────────────────────────────────────────────────────────
    private static final double[] DEFAULT_SPEED_BONUSES         = {0.0, 0.10, 0.22, 0.38};
    /**
     * Each table is indexed by stage 0–3; stage 0 is all zeros, so a hatchling still gets
     * modifiers, but with amount 0.
     */
    private static final double[] DEFAULT_FLIGHT_SPEED_BONUSES  = {0.0, 0.12, 0.25, 0.42};
    private static final double[] DEFAULT_ARMOR_BONUSES         = {0.0, 3.0, 7.0, 12.0};
    private static final double[] DEFAULT_ARMOR_TOUGH_BONUSES   = {0.0, 1.5, 4.0, 7.0};
    private static final double[] DEFAULT_REACH_BONUSES         = {0.0, 0.5, 1.2, 2.0};
    private static final double[] DEFAULT_KNOCKBACK_BONUSES     = {0.0, 0.25, 0.5, 0.8};
    private static final double[] DEFAULT_PENALTY_RESIST_BONUSES = {0.0, 0.20, 0.40, 0.65};

    /**
     * Live tables read by applyStageModifiers and modifiersAreApplied. They start as copies of the
     * defaults and are replaced whole, never mutated, by loadBonusesFromConfig.
     */
    private static double[] SPEED_BONUSES         = DEFAULT_SPEED_BONUSES.clone();
    private static double[] FLIGHT_SPEED_BONUSES  = DEFAULT_FLIGHT_SPEED_BONUSES.clone();
    private static double[] ARMOR_BONUSES         = DEFAULT_ARMOR_BONUSES.clone();
    private static double[] ARMOR_TOUGH_BONUSES   = DEFAULT_ARMOR_TOUGH_BONUSES.clone();
    private static double[] REACH_BONUSES         = DEFAULT_REACH_BONUSES.clone();
    private static double[] KNOCKBACK_BONUSES     = DEFAULT_KNOCKBACK_BONUSES.clone();
    private static double[] PENALTY_RESIST_BONUSES = DEFAULT_PENALTY_RESIST_BONUSES.clone();

    /**
     * Modifiers already on players keep their old amounts until the next tick, when
     * modifiersAreApplied sees the mismatch and applies the new values.
     */
    public static void loadBonusesFromConfig() {
        SPEED_BONUSES         = clampToDefaults(ModConfig.growthSpeedBonuses, DEFAULT_SPEED_BONUSES);
        FLIGHT_SPEED_BONUSES  = clampToDefaults(ModConfig.growthFlightSpeedBonuses, DEFAULT_FLIGHT_SPEED_BONUSES);
        ARMOR_BONUSES         = clampToDefaults(ModConfig.growthArmorBonuses, DEFAULT_ARMOR_BONUSES);
        ARMOR_TOUGH_BONUSES   = clampToDefaults(ModConfig.growthArmorToughBonuses, DEFAULT_ARMOR_TOUGH_BONUSES);
        REACH_BONUSES         = clampToDefaults(ModConfig.growthReachBonuses, DEFAULT_REACH_BONUSES);
        KNOCKBACK_BONUSES     = clampToDefaults(ModConfig.growthKnockbackBonuses, DEFAULT_KNOCKBACK_BONUSES);
        PENALTY_RESIST_BONUSES = clampToDefaults(ModConfig.growthPenaltyResistBonuses, DEFAULT_PENALTY_RESIST_BONUSES);
    }

    /**
     * Returns a length-4 array whenever the config is non-empty, so indexing by stage 0–3 stays in
     * range whatever the config length. A null or empty config yields a copy of the defaults.
     */
    private static double[] clampToDefaults(double[] config, double[] defaults) {
        if (config == null || config.length == 0) return defaults.clone();
        double[] result = new double[4];
        for (int i = 0; i < 4; i++) {
            // Missing config entries fall back to the default. For example, speed config {0.1,
            // 0.05} becomes {0.1, 0.10, 0.22, 0.38}.
            double cv = i < config.length ? config[i] : (i < defaults.length ? defaults[i] : 0.0);
            double dv = i < defaults.length ? defaults[i] : 0.0;
            result[i] = Math.max(cv, dv); // конфиг не может быть слабее дефолта
        }
        return result;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (!(player instanceof ServerPlayer sp)) return;

        // Players with no dragon capability, human players and dragons of other species are
        // skipped entirely.
        DragonStateProvider.getOptional(sp).ifPresent(h -> {
            if (!h.isDragon() || !isPlutoniumDragon(h)) return;

            float progress = (float) h.getGrowth();
            int level = getGrowthLevel(progress);
            String key = "level_" + level;

            // Сохранённый уровень; при несоответствии или снятых модификаторах — обновляем.
            String cached = sp.getPersistentData().getStringOr(LAST_LEVEL_KEY, "");
            // The modifier check is needed because the modifiers are transient: after relog or
            // respawn they are gone while the cached key survives, so the key alone would skip
            // reapplying them.
            if (!key.equals(cached) || !modifiersAreApplied(sp, level)) {
                applyStageModifiers(sp, level);
                sp.getPersistentData().putString(LAST_LEVEL_KEY, key);
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Carries the cached stage key over to the new player entity; the tick handler still
        // reapplies the modifiers because its modifier check fails on the fresh entity.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        String last = event.getOriginal().getPersistentData().getStringOr(LAST_LEVEL_KEY, "");
        // An empty string means that no stage was recorded, so nothing is copied.
        if (!last.isEmpty()) {
            event.getEntity().getPersistentData().putString(LAST_LEVEL_KEY, last);
        }
    }

    // ── Utils ────────────────────────────────────────────────────────────────

    public static int getGrowthLevel(float progress) {
        // Thresholds are read on each call. With three or more entries, the first three are the
        // stage boundaries; otherwise 0.25, 0.5 and 0.75 are used. For example, progress 0.6 with
        // the fallback boundaries gives stage 2.
        double[] t = ModConfig.growthStageThresholds;
        if (t.length >= 3) {
            if (progress < t[0]) return 0;
            if (progress < t[1]) return 1;
            if (progress < t[2]) return 2;
            return 3;
        }
        if (progress < 0.25f) return 0;
        if (progress < 0.50f) return 1;
        if (progress < 0.75f) return 2;
        return 3;
    }

    /**
     * Returns -1 when there is no capability, the player is not a dragon, or the species is
     * another one; otherwise 0–3. GrowthHungerHandler treats -1 as a reset.
     */
    public static int getStageLevel(ServerPlayer player) {
        Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
        if (opt.isEmpty()) return -1;
        DragonStateHandler h = opt.get();
        if (!h.isDragon() || !isPlutoniumDragon(h)) return -1;
        return getGrowthLevel((float) h.getGrowth());
    }

    /**
     * Translation keys for the stage; any other value, including -1, maps to the unknown key.
     */
    public static String getStageNameKey(int level) {
        return switch (level) {
            case 0 -> "hud.pu_dragon.stage.hatchling";
            case 1 -> "hud.pu_dragon.stage.young";
            case 2 -> "hud.pu_dragon.stage.adolescent";
            case 3 -> "hud.pu_dragon.stage.adult";
            default -> "hud.pu_dragon.stage.unknown";
        };
    }

    /**
     * Strips every growth id from every affected attribute first, so nothing from an earlier stage
     * stays behind.
     */
    private static void applyStageModifiers(ServerPlayer player, int level) {
        removeAllModifiers(player);
        applyMod(player, Attributes.MOVEMENT_SPEED,              SPEED_MOD_ID,          SPEED_BONUSES[level],         AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        applyMod(player, DSAttributes.FLIGHT_SPEED,              FLIGHT_SPEED_MOD_ID,   FLIGHT_SPEED_BONUSES[level],  AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        applyMod(player, Attributes.ARMOR,                       ARMOR_MOD_ID,          ARMOR_BONUSES[level],         AttributeModifier.Operation.ADD_VALUE);
        applyMod(player, Attributes.ARMOR_TOUGHNESS,             ARMOR_TOUGH_MOD_ID,    ARMOR_TOUGH_BONUSES[level],   AttributeModifier.Operation.ADD_VALUE);
        applyMod(player, Attributes.ENTITY_INTERACTION_RANGE,    REACH_MOD_ID,          REACH_BONUSES[level],         AttributeModifier.Operation.ADD_VALUE);
        applyMod(player, Attributes.KNOCKBACK_RESISTANCE,        KNOCKBACK_MOD_ID,      KNOCKBACK_BONUSES[level],     AttributeModifier.Operation.ADD_VALUE);
        applyMod(player, DSAttributes.PENALTY_RESISTANCE_TIME,   PENALTY_RESIST_MOD_ID, PENALTY_RESIST_BONUSES[level],AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /**
     * An attribute the player does not have is skipped. The id is removed before adding because
     * vanilla rejects adding a modifier whose id is already present.
     */
    private static void applyMod(ServerPlayer player, Holder<Attribute> attribute, Identifier id, double value, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, value, op));
    }

    private static void removeAllModifiers(ServerPlayer player) {
        // These are the same seven attributes that applyStageModifiers and modifiersAreApplied
        // use; when adding a stat, all three lists must change together.
        Holder<Attribute>[] attrs = new Holder[]{
                Attributes.MOVEMENT_SPEED,
                DSAttributes.FLIGHT_SPEED,
                Attributes.ARMOR,
                Attributes.ARMOR_TOUGHNESS,
                Attributes.ENTITY_INTERACTION_RANGE,
                Attributes.KNOCKBACK_RESISTANCE,
                DSAttributes.PENALTY_RESISTANCE_TIME
        };
        for (Holder<Attribute> attribute : attrs) {
            AttributeInstance inst = player.getAttribute(attribute);
            if (inst == null) continue;
            // Each id is tried on each attribute; removing an id that is not present does nothing.
            for (Identifier id : new Identifier[]{
                    SPEED_MOD_ID,
                    FLIGHT_SPEED_MOD_ID,
                    ARMOR_MOD_ID,
                    ARMOR_TOUGH_MOD_ID,
                    REACH_MOD_ID,
                    KNOCKBACK_MOD_ID,
                    PENALTY_RESIST_MOD_ID
            }) {
                inst.removeModifier(id);
            }
        }
    }

    private static boolean modifiersAreApplied(ServerPlayer player, int level) {
        // Any missing attribute instance, missing modifier or changed amount yields false, which
        // makes onPlayerTick reapply the modifiers.
        return matches(player.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_MOD_ID, SPEED_BONUSES[level])
                && matches(player.getAttribute(DSAttributes.FLIGHT_SPEED), FLIGHT_SPEED_MOD_ID, FLIGHT_SPEED_BONUSES[level])
                && matches(player.getAttribute(Attributes.ARMOR), ARMOR_MOD_ID, ARMOR_BONUSES[level])
                && matches(player.getAttribute(Attributes.ARMOR_TOUGHNESS), ARMOR_TOUGH_MOD_ID, ARMOR_TOUGH_BONUSES[level])
                && matches(player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), REACH_MOD_ID, REACH_BONUSES[level])
                && matches(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), KNOCKBACK_MOD_ID, KNOCKBACK_BONUSES[level])
                && matches(player.getAttribute(DSAttributes.PENALTY_RESISTANCE_TIME), PENALTY_RESIST_MOD_ID, PENALTY_RESIST_BONUSES[level]);
    }

    private static boolean matches(AttributeInstance inst, Identifier id, double exp) {
        if (inst == null) return false;
        var mod = inst.getModifier(id);
        // A tolerance of 0.0001 absorbs floating-point differences, while a config change to the
        // bonus still fails the match.
        return mod != null && Math.abs(mod.amount() - exp) <= 0.0001;
    }

    private static boolean isPlutoniumDragon(DragonStateHandler h) {
        // A null species, or a holder without a registry key, counts as not plutonium.
        return h.species() != null
                && h.species().unwrapKey().map(k -> PLUTONIUM_DRAGON_ID.equals(k.identifier())).orElse(false);
    }
}
