package by.TeldeNex.pud.radiation;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.radiation;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.client.RadiationNoiseOverlay;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.util.TrueDamage;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The plutonium dragon's side of radiation: its own gain and buffs, its immunity, its hits with the radiation effect's
 *  stacking, and their decay on a player. */
class PlutoniumDragonRadiationTest {
    // Natural chunks only when a test turns them on: then exactly 3, without mixed radioactive blocks near the dragon.
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("radiation_breath:2")
            .file("config/pu_dragon/radiation_config.json", "{\"generation_enabled\": false, \"max_overworld_radiation\": 3,"
                    + " \"high_radiation_rarity\": 1, \"scan_interval_ticks\": 20, \"mixed_block_chance\": 0}");

    /**
     * Amplifier and duration are compared as one string so a failure shows both; a target without
     * the effect fails here with a NullPointerException, not an assertion.
     */
    private static void assertRadiation(LivingEntity e, int amplifier, int duration) {
        MobEffectInstance rad = e.getEffect(ModEffects.radiationHolder());
        assertEquals(amplifier + "/" + duration, rad.getAmplifier() + "/" + rad.getDuration());
    }

    @Test
    void theDragonGainsFromAnOreAndTakesBuffsNotDebuffs() {
        ServerPlayer p = player();
        // Waits for the dragon's radiation to drain to 0, so the ore's gain is measured from an
        // empty store.
        assertTrue(tickUntil(4000, () -> radiation() == 0));
        host().command("/pud radiation set Dev 0"); // clears the carried fraction
        host().command("/setblock ~1 ~ ~ pu_dragon:uranium_ore");
        try {
            // The first gain appears within 20 ticks of placing the ore.
            assertTrue(tickUntil(20, () -> radiation() > 0));
            assertEquals(2, radiation()); // 33 x 0.08 = 2.64: 2 now, 0.64 carried
            assertEquals(1, p.getEffect(MobEffects.STRENGTH).getAmplifier()); // buffs by the source, 33 / 20
            assertEquals(0, p.getEffect(MobEffects.REGENERATION).getAmplifier());
            assertNull(p.getEffect(MobEffects.ABSORPTION));
            assertEquals(0.18f, RadiationNoiseOverlay.getStrength(), 1e-6); // a dragon's noise never goes below 18
            // The carried 0.64 plus another 2.64 makes 3.28: 3 more, for 5, with 0.28 carried.
            host().tick(20);
            assertEquals(5, radiation());

            // Health is read before the set, so any harm the jump to 95 does would show below.
            float health = p.getHealth();
            host().command("/pud radiation set Dev 95");
            assertEquals(95, radiation());
            // At 95 the dragon gets neither nausea nor the radiation effect, and loses no health.
            assertNull(p.getEffect(MobEffects.NAUSEA));
            assertNull(p.getEffect(ModEffects.radiationHolder()));
            assertEquals(health, p.getHealth());
        } finally {
            host().command("/setblock ~1 ~ ~ minecraft:air");
        }
    }

    @Test
    void inARadiationChunkTheDragonRefusesDebuffsAndFireNeverHurtsIt() {
        ServerPlayer p = player();
        host().command("/pud radiation config generation_enabled true");
        try {
            // Two chunk scans of 20 ticks are enough to mark the chunk the player stands in.
            assertTrue(tickUntil(40, () -> RadiationChunkHandler.isPlayerInRadiationChunk(p)));
            host().output();
            assertEquals(List.of("Unable to apply this effect (target is either immune to effects, or has something stronger)"),
                    host().command("/effect give @s minecraft:weakness"));
            float health = p.getHealth();
            // Four points of fire damage leave the dragon's health unchanged while it is in the
            // chunk.
            p.hurtServer((ServerLevel) p.level(), p.damageSources().onFire(), 4.0f);
            assertEquals(health, p.getHealth());
        } finally {
            host().command("/pud radiation config generation_enabled false");
            for (int i = 0; i < 3; i++) host().command("/pud radiation decay_chunks"); // 3 -> 2 -> 1 -> gone
        }
        // Runs after the finally, so only once the three decay steps have removed the chunk.
        assertFalse(RadiationChunkHandler.isPlayerInRadiationChunk(p));
        host().command("/effect give @s minecraft:weakness");
        assertTrue(p.hasEffect(MobEffects.WEAKNESS)); // outside a radiation chunk the dragon takes it
        host().command("/effect clear @s minecraft:weakness");
    }

    @Test
    void theDragonsTrueDamageIrradiatesByItsBreathLevelAndRestacks() {
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        // Even 0.1 of true damage from the dragon is enough to irradiate.
        TrueDamage.deal(zombie, 0.1f, player());
        assertRadiation(zombie, 0, 280); // 200 + breath level 2 x 40
        TrueDamage.deal(zombie, 0.1f, player());
        assertRadiation(zombie, 1, 300); // one layer up, 20 ticks longer
        // RadiationHelper.irradiate: the longer of what is left and the new duration, plus 20; at most 4 layers; a base of at least 60.
        host().tick(10);
        // After 10 ticks, 290 of the 300 are left.
        RadiationHelper.irradiate(zombie, player(), 5, 200);
        assertRadiation(zombie, 2, 420); // max(290 left, 200 + 5 x 40) + 20
        // Each call adds max(left, 100) + 20: 420 -> 440 -> 460 -> 480, and layers 3, 4, then
        // still 4 at the cap.
        for (int i = 0; i < 3; i++) RadiationHelper.irradiate(zombie, player(), 1, 60);
        assertRadiation(zombie, 4, 480);
        // Without the effect the next call starts again at layer 0.
        zombie.removeEffect(ModEffects.radiationHolder());
        // The base of 20 is raised to the minimum of 60.
        RadiationHelper.irradiate(zombie, player(), 2, 20);
        assertRadiation(zombie, 0, 140); // max(60, 20) + 2 x 40
        zombie.discard();
    }

    @Test
    void aPlayerTheDragonHitsIsIrradiatedAndLosesALayerAfterFiveQuietSeconds() {
        ServerPlayer dragon = player();
        // A survival human 2 blocks from the dragon, in hitting range.
        ServerPlayer alex = join("Alex", dragon.getX() + 2, dragon.getZ(), GameType.SURVIVAL);
        try {
            host().tick(1); // a joining human's first tick clears what a dragon may have left on it
            TrueDamage.deal(alex, 0.05f, dragon);
            TrueDamage.deal(alex, 0.05f, dragon);
            assertEquals(16, RadiationManager.getRadiationLevel(alex)); // 4 x breath level 2, twice
            assertEquals(1, alex.getEffect(ModEffects.radiationHolder()).getAmplifier());
            // 99 ticks after the hits, the layer still holds.
            host().tick(99);
            assertEquals(1, alex.getEffect(ModEffects.radiationHolder()).getAmplifier());
            // The layer drops between 100 and 120 ticks after the last hit, five quiet seconds.
            assertTrue(tickUntil(21, () -> alex.getEffect(ModEffects.radiationHolder()).getAmplifier() == 0));
        } finally {
            // Alex is removed even on failure, so later tests see only the dragon.
            host().server().getPlayerList().remove(alex);
        }
    }
}
