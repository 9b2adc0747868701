/*
 * Exercises each plutonium dragon passive through the game harness. The class shares one game with
 * ten abilities listed. Each test sets ability levels, summons zombies, attacks, casts or waits,
 * and compares exact health, effect, mana, cooldown and attribute numbers. The after-each reset
 * restores radiation, effects and health so the tests do not depend on their order.
 * manaAfterABreath and cooldownAfterOneSecond measure one radiation breath's mana refund and one
 * second of cooldown countdown, so the nuclear power and radiation tests can compare them with the
 * plain values.
 */
package by.TeldeNex.pud.handler;

import static by.TeldeNex.pud.TestGame.ability;
import static by.TeldeNex.pud.TestGame.abilityLevel;
import static by.TeldeNex.pud.TestGame.advancementDone;
import static by.TeldeNex.pud.TestGame.clearMobs;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.phase;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.radiation;
import static by.TeldeNex.pud.TestGame.setPlutoniumDragon;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The plutonium dragon's passives: its melee hits, the damage it takes and its ticks, on the stand-in server. */
class PassiveSkillsTest {
    /**
     * Every ability a test levels must be listed here. The game lives for the whole class, so
     * levels and effects carry between tests unless a test or the reset undoes them.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("atomic_claws", "fission", "radiation_siphon", "night_vision",
            "plutonium_scales", "undying", "nuclear_power", "radiation_breath", "overload", "quantumization").ticks(1);

    @AfterEach
    void reset() {
        clearMobs();
        setPlutoniumDragon(false);
        // Radiation is zeroed while the player is human and the species is then restored; doing it
        // as a dragon would leave an earlier test's radiation in place.
        RadiationManager.setRadiationLevel(player(), 0); // a plutonium dragon's radiation is never lowered
        setPlutoniumDragon(true);
        player().removeAllEffects();
        // The tick lets the restored species and the cleared effects settle before health is
        // topped up to the max health that results.
        host().tick(1);
        player().setHealth(player().getMaxHealth());
        // Draining the output means the next test's output reads start empty.
        host().output();
    }

    @Test
    void atomicClawsIgniteAndWeakenWhatAPlutoniumDragonHitsButNotWhatAHumanHits() {
        abilityLevel("atomic_claws", 2);
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        host().attack(zombie);
        // A zombie has 20 health and the bare-hand hit deals 1, so 19 shows the claws add no
        // direct damage.
        assertEquals(19f, zombie.getHealth());
        // At level 2 the claws set 60 fire ticks and weakness II (amplifier 1) for 40 ticks.
        assertEquals(60, zombie.getRemainingFireTicks());
        MobEffectInstance weakness = zombie.getEffect(MobEffects.WEAKNESS);
        assertEquals(1, weakness.getAmplifier());
        assertEquals(40, weakness.getDuration());

        setPlutoniumDragon(false);
        LivingEntity other = summon("minecraft:zombie", "~-2 ~ ~");
        host().attack(other);
        // A human's hit deals the same 1 damage but adds neither fire nor weakness.
        assertEquals(19f, other.getHealth());
        assertEquals(0, other.getRemainingFireTicks());
        assertNull(other.getEffect(MobEffects.WEAKNESS));
    }

    @Test
    void fissionBurstsAroundTheTargetAfterTheHitAndGrantsItsAdvancement() {
        abilityLevel("fission", 18); // 15% + 5% per level above 1: certain at 18; 4 + 2*18 damage within 3 + 0.5*18 blocks
        // The near zombie is 6 blocks from the target, inside the 12-block burst at level 18; the
        // far one is 38 blocks away and keeps its full 20 health.
        LivingEntity target = summon("minecraft:zombie", "~2 ~ ~"), near = summon("minecraft:zombie", "~2 ~ ~6"), far = summon("minecraft:zombie", "~40 ~ ~");
        assertFalse(advancementDone("fission_proc"));
        host().attack(target);
        // The 40-damage burst is more than the 19 health left after the hit.
        assertTrue(target.isDeadOrDying());
        assertTrue(near.isDeadOrDying());
        assertEquals(20f, far.getHealth());
        assertTrue(advancementDone("fission_proc"));
    }

    @Test
    void siphonHealsFivePercentOfTheHitPerLevel() {
        abilityLevel("radiation_siphon", 2);
        host().command("/effect give @s minecraft:strength 10 9"); // attack damage 1 + 3*10
        player().setHealth(10f);
        host().attack(summon("minecraft:zombie", "~2 ~ ~"));
        // With 31 damage dealt, 5% per level at level 2 heals 3.1, so health goes from 10 to 13.1.
        assertEquals(10f + 31f * 0.05f * 2, player().getHealth(), 1e-4);
    }

    @Test
    void nightVisionAndScalesGiveEndlessEffectsAndScalesHealEvery100Ticks() {
        abilityLevel("night_vision", 1);
        abilityLevel("plutonium_scales", 2);
        // Vanilla natural regeneration needs a food level of 18 or more, so any healing seen comes
        // from the scales.
        player().getFoodData().setFoodLevel(17); // no natural regeneration
        player().setHealth(10f);
        host().tick(100);
        assertTrue(player().getEffect(MobEffects.NIGHT_VISION).isInfiniteDuration());
        assertTrue(player().getEffect(MobEffects.FIRE_RESISTANCE).isInfiniteDuration());
        // Over 100 ticks the scales heal once, by 1, taking health from 10 to 11.
        assertEquals(11f, player().getHealth());

        abilityLevel("night_vision", 0);
        abilityLevel("plutonium_scales", 0);
        host().tick(1);
        assertNull(player().getEffect(MobEffects.NIGHT_VISION));
        assertNull(player().getEffect(MobEffects.FIRE_RESISTANCE));
        host().command("/effect give @s minecraft:night_vision 30");
        host().tick(1);
        // 30 seconds is 600 ticks and one tick has passed, so 599 shows the passive removed only
        // its own infinite copy.
        assertEquals(599, player().getEffect(MobEffects.NIGHT_VISION).getDuration()); // a timed one from elsewhere stays
    }

    @Test
    void undyingSavesFromALethalHitAndGrantsItsAdvancement() {
        abilityLevel("undying", 12); // 45% + 5% per level above 1: certain at 12
        // The tick count brings game time to 200 so the cooldown has run out; Math.max keeps it
        // from going negative once earlier tests have passed time 200.
        host().tick(Math.max(0, 200 - (int) level().getGameTime())); // the 10 s cooldown counts from game time 0
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        assertFalse(advancementDone("undying"));
        // 100 damage is well above max health, so only undying can leave the player alive.
        player().hurtServer(level(), level().damageSources().mobAttack(zombie), 100f);
        host().tick(1);
        assertEquals(player().getMaxHealth(), player().getHealth());
        // Undying grants regeneration IV and resistance III.
        assertEquals(3, player().getEffect(MobEffects.REGENERATION).getAmplifier());
        assertEquals(2, player().getEffect(MobEffects.RESISTANCE).getAmplifier());
        assertTrue(player().getEffect(MobEffects.ABSORPTION) != null && player().getEffect(MobEffects.FIRE_RESISTANCE) != null);
        assertTrue(advancementDone("undying"));
        assertTrue(host().output().contains("[overlay] " + Component.translatable("gui.pud.text.26").getString()));
    }

    @Test
    void nuclearPowerRefundsManaCutsCooldownsAndLengthensOverloadAlly() {
        abilityLevel("nuclear_power", 2);
        // 20 mana minus the 1 spent is 19, and 10% per level at level 2 refunds 0.2, giving 19.2.
        assertEquals(20 - 1 + 1 * 0.10f * 2, manaAfterABreath(), 1e-4); // 10% of its 1 mana per level back
        // The normal countdown takes off 20 in one second; nuclear power takes off 2 more per
        // level, so 100 becomes 76.
        assertEquals(100 - 20 - 2 * 2, cooldownAfterOneSecond(100));
        host().command("/effect give @s pu_dragon:overload_ally 10");
        // 10 seconds is 200 ticks, and 24% longer at level 2 gives 248.
        assertEquals((int) (200 * 1.24f), player().getEffect(ModEffects.overloadAllyHolder()).getDuration());
    }

    @Test
    void radiationRefundsManaCutsCooldownsAndLengthensOverloadAllyOfAPlutoniumDragon() {
        host().command("/pud radiation set Dev 50");
        host().command("/effect give @s pu_dragon:overload_ally 10");
        // At radiation 50 the effect is 30% longer: 200 ticks become 260.
        assertEquals((int) (200 * 1.3f), player().getEffect(ModEffects.overloadAllyHolder()).getDuration());
        float mana = manaAfterABreath();
        // radiation() is read after the cast because the level can drift; at 50 the refund is
        // about 0.25, giving about 19.25.
        assertEquals(20 - 1 + 1 * 0.5f * radiation() / 100f, mana, 1e-4); // half its 1 mana at full radiation, by the radiation level
        // At this radiation the cooldown loses 3 ticks more than the normal 20 in one second.
        assertEquals(100 - 20 - 3, cooldownAfterOneSecond(100));
    }

    @Test
    void durationBoostsAlsoHoldOnEffectsThatACastAdds() {
        abilityLevel("overload", 1);
        abilityLevel("quantumization", 1);
        abilityLevel("nuclear_power", 2);
        host().cast("overload", 21); // added as the 20-tick cast completes; the longer copy replaces it on the next tick
        assertEquals((int) (600 * 1.24f), player().getEffect(ModEffects.overloadHolder()).getDuration(), 2);

        abilityLevel("nuclear_power", 0);
        host().cast("quantumization", 21);
        host().tick(1); // 840 + 420 per level granted as the cast ends, lengthened by the overload
        // 1260 is 840 plus 420 for level 1, lengthened 35% while the overload is active, plus the
        // 20 ticks that overlap the cast.
        assertEquals((int) (1260 * 1.35) + 20, player().getEffect(ModEffects.quantumizedHolder()).getDuration(), 2);

        player().removeAllEffects();
        // Effects and cooldown are cleared so overload can be cast again without the earlier
        // boosts.
        ability("overload").setCooldown(0);
        host().command("/pud radiation set Dev 100");
        host().cast("overload", 21);
        // up to 60% at radiation 100, which loses about a point during the cast
        assertEquals(600 * (1 + 0.6f * radiation() / 100f), player().getEffect(ModEffects.overloadHolder()).getDuration(), 4);
    }

    @Test
    void radiationBoostsAPlutoniumDragonsAttributesAndGrantsImmunityButNotAHumans() {
        host().command("/pud radiation set Dev 80");
        host().tick(20);
        // The factor is read from the actual level after 20 ticks rather than assumed to be 0.8.
        float f = RadiationManager.getRadiationLevel(player()) / 100f;
        // At full radiation the bonuses are 8 armor and 0.4 attack damage; at 80 they would be 6.4
        // and 0.32.
        assertEquals(f * 8, modifier(Attributes.ARMOR, "radiation_boost_armor"), 1e-4);
        assertEquals(f * 0.4, modifier(Attributes.ATTACK_DAMAGE, "radiation_boost_attack"), 1e-4);
        assertTrue(advancementDone("radiation_immunity"));

        setPlutoniumDragon(false);
        host().tick(1);
        // One tick after the switch to human, the radiation armor modifier is gone.
        assertNull(player().getAttribute(Attributes.ARMOR).getModifier(Pu_Dragon.res("radiation_boost_armor")));
    }

    /** Mana after a radiation breath cast (of 20, it spends 1) and the tick after it, between two seconds of mana regeneration. */
    private static float manaAfterABreath() {
        // Levelling the breath here makes the helper usable from any test, whatever levels an
        // earlier test left.
        abilityLevel("radiation_breath", 1);
        phase(1);
        host().cast("radiation_breath", 1);
        host().tick(1);
        return MagicData.getData(player()).getCurrentMana();
    }

    private static int cooldownAfterOneSecond(int cooldown) {
        // The cooldown is set by hand so the measurement does not depend on the cast's own
        // cooldown; a plain countdown returns cooldown minus 20.
        ability("radiation_breath").setCooldown(cooldown);
        host().tick(20);
        return ability("radiation_breath").cooldown();
    }

    /**
     * The modifier must be present; absence is checked separately with getModifier.
     */
    private static double modifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, String id) {
        AttributeInstance a = player().getAttribute(attribute);
        return a.getModifier(Pu_Dragon.res(id)).amount();
    }
}
