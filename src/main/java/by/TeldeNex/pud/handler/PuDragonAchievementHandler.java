/*
 * Turns skill, food and passive hooks into advancement grants. Each on-method grants its
 * advancement, bumps a counter in the player's persistent data where needed, and most then recheck
 * skill_master. grant looks the advancement up on the server and awards each remaining criterion.
 * A finished advancement has no criteria left, so repeated calls add nothing.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the mod's advancements from the skill, food and passive hooks, and keeps the counters
 * that /pud progress reads. Every grant is idempotent.
 */
public final class PuDragonAchievementHandler {

    /** Castable abilities counted by /pud progress and by skill_master. */
    public static final String[] ACTIVE_SKILLS = {
            "radiation_breath", "white_breath", "nuclear_blast", "quantumization", "gravity_compression",
            "overload", "laser_guidance", "quantum_leap", "plutonium_domain", "plutonium_projectile",
            "decay_nova", "fusion", "tactical_nuke"
    };

    /**
     * These strings are keys into the player's persistent data; renaming one makes every existing
     * player's count start again from 0.
     */
    private static final String TAG_NUKE_COUNT = "pu_dragon_nuke_count";
    private static final String TAG_BREATH_COUNT = "pu_dragon_breath_use_count";
    /**
     * The checks use >=, so doomsday is granted on the 10th nuclear blast and retried harmlessly
     * on every later one.
     */
    private static final int DOOMSDAY_NUKES = 10;
    private static final int BREATH_MASTER_USES = 100;

    private PuDragonAchievementHandler() {}

    /** Awards every remaining criterion of pu_dragon:id; does nothing if the advancement is not loaded. */
    public static void grant(ServerPlayer player, String id) {
        grant(player, Pu_Dragon.res(id));
    }

    public static void grant(ServerPlayer player, Identifier id) {
        // Null when the server has no advancement under that identifier, in which case nothing is
        // awarded.
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(id);
        if (advancement == null) return;
        // Awarding each remaining criterion completes the advancement however many criteria its
        // definition has.
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(advancement, criterion);
        }
    }

    public static void onRadiationBreathUsed(ServerPlayer player) {
        // The counter rises on every use. From the 100th use on, the grant is called each time but
        // changes nothing after the first success.
        int uses = increment(player, TAG_BREATH_COUNT);
        if (uses >= BREATH_MASTER_USES) grant(player, "radiation_breath_master");
        // Every hook except food eating ends with this check, so skill_master can unlock right
        // after the last ability is learned.
        checkSkillMaster(player);
    }

    public static void onNuclearBlastUsed(ServerPlayer player) {
        // nuclear_blast is granted on the first use, before the counter is read.
        grant(player, "nuclear_blast");
        int nukes = increment(player, TAG_NUKE_COUNT);
        if (nukes >= DOOMSDAY_NUKES) grant(player, "doomsday");
        checkSkillMaster(player);
    }

    public static void onOverloadFirstActivated(ServerPlayer player) {
        grant(player, "overload_first");
        checkSkillMaster(player);
    }

    public static void onFissionProc(ServerPlayer player) {
        grant(player, "fission_proc");
        checkSkillMaster(player);
    }

    public static void onFusionProc(ServerPlayer player) {
        grant(player, "fusion_proc");
        checkSkillMaster(player);
    }

    public static void onQuantumProc(ServerPlayer player) {
        grant(player, "quantum_proc");
        checkSkillMaster(player);
    }

    /** Eating any radioactive food as a plutonium dragon. */
    public static void onRadiationFoodEaten(ServerPlayer player, String itemPath) {
        grant(player, "radioactive_empowerment");
        // Only a debug log; the item path does not affect the grant.
        Pu_Dragon.LOGGER.debug("Radioactive food {} eaten by {}", itemPath, player.getName().getString());
    }

    private static int increment(ServerPlayer player, String tag) {
        // getIntOr yields 0 for a missing key, so the first call stores 1.
        int value = player.getPersistentData().getIntOr(tag, 0) + 1;
        player.getPersistentData().putInt(tag, value);
        return value;
    }

    /** skill_master: every ability of ACTIVE_SKILLS unlocked, as /pud progress counts them. */
    private static void checkSkillMaster(ServerPlayer player) {
        for (String skill : ACTIVE_SKILLS) {
            // Any one of the 13 skills below level 1 ends the check without a grant.
            if (SkillEffectHandler.getManualAbilityLevel(player, skill) < 1) return;
        }
        grant(player, "skill_master");
    }
}
