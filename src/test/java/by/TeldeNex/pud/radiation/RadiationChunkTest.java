/*
 * Tests chunk radiation against a running game whose config file is written before start:
 * generation is off, natural chunks are capped at 3, every roll is radioactive, scans run every 20
 * ticks and no mixed blocks are placed. Each test drives the game through host commands and ticks,
 * then reads chunk values from RadiationWorldData and the player's or a mob's radiation. The world
 * data is shared by all tests, so tests use coordinates thousands of blocks apart. mineAZone turns
 * generation and the mining settings on only for its two breaks. The after-each step puts back the
 * state that the next test expects.
 */
package by.TeldeNex.pud.radiation;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.phase;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.radiation;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.registry.ModBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Chunk radiation: natural chunks, mining zones, mobs in them, decay of the store. Each test works in its own area. */
class RadiationChunkTest {
    // Natural chunks of exactly 3 wherever they are rolled, decorated without the mixed radioactive blocks
    // (these keys have no /pud radiation config branch; the file is where they are set).
    @RegisterExtension static final TestGame game = TestGame.as("none")
            .file("config/pu_dragon/radiation_config.json", "{\"generation_enabled\": false, \"max_overworld_radiation\": 3,"
                    + " \"high_radiation_rarity\": 1, \"scan_interval_ticks\": 20, \"mixed_block_chance\": 0}");

    @AfterEach
    void clean() {
        // The natural-chunk test turns generation on and leaves it on, so this stops later scans
        // from marking chunks during other tests.
        host().command("/pud radiation config generation_enabled false");
        player().setGameMode(GameType.SURVIVAL);
        goTo(0, 0);
        // This clears the player radiation that this test built up, so the next test's radiation()
        // readings start from zero.
        host().command("/pud radiation reset Dev");
    }

    /**
     * Puts the player at the block centre at y 64, so "~" commands and the y 64 positions used
     * below land on the blocks beside the feet.
     */
    private static void goTo(int x, int z) { player().teleportTo(x + 0.5, 64, z + 0.5); }

    /**
     * Only x and z choose the chunk, each floored to a multiple of 16: chunkAt(-16, 16) reads
     * chunk (-1, 1) and chunkAt(32, 0) reads chunk (2, 0).
     */
    private static int chunkAt(int x, int z) { return RadiationWorldData.get(level()).getChunkRadiation(new BlockPos(x, 64, z)); }

    /** The player at (x, z) quickly breaks radiation dirt and a uranium ore: with these settings the second mod block breaks the
     *  threshold and the 3 x 3 chunks around get 90. */
    private static void mineAZone(int x, int z) {
        // A threshold of 2 and a trigger chance of 1 make the second mod-block break always mark a
        // zone, and radius 1 makes that zone 3 x 3 chunks.
        for (String setting : List.of("generation_enabled true", "mining_threshold_big 2", "mining_big_trigger_chance 1",
                "mining_big_zone_radius 1", "mining_big_radiation_value 90"))
            host().command("/pud radiation config " + setting);
        goTo(x, z);
        // With the player at (x + 0.5, 64, z + 0.5) these offsets resolve to blocks (x + 1, 64, z)
        // and (x - 1, 64, z), the two positions broken below.
        host().command("/setblock ~1 ~ ~ pu_dragon:radiation_dirt");
        host().command("/setblock ~-1 ~ ~ pu_dragon:uranium_ore");
        host().breakBlock(new BlockPos(x + 1, 64, z));
        // Checking between the breaks shows that the threshold counts two blocks, not one.
        assertEquals(0, chunkAt(x, z), "one break stays under the threshold");
        host().breakBlock(new BlockPos(x - 1, 64, z));
        // Removes the items dropped by both breaks within 4 blocks of the player.
        for (ItemEntity drop : level().getEntitiesOfClass(ItemEntity.class, player().getBoundingBox().inflate(4))) drop.discard();
        // Generation goes off again at once, so the only radiation in the area is the mined
        // zone's.
        host().command("/pud radiation config generation_enabled false");
    }

    /**
     * Counts radiation dirt in one chunk's 16 x 16 columns from y 50 to 63; chunk -1 covers x -16
     * to -1.
     */
    private static int radiationDirtIn(int chunkX, int chunkZ) {
        int n = 0;
        for (int x = chunkX * 16; x < chunkX * 16 + 16; x++)
            for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++)
                for (int y = 50; y < 64; y++) if (level().getBlockState(new BlockPos(x, y, z)).is(ModBlocks.RADIATION_DIRT.get())) n++;
        return n;
    }

    /** Ticks to the next mob radiation pass (game time divisible by 100). */
    private static void nextPass() {
        // The first tick moves the clock on, so the loop waits for the next multiple of 100 even
        // when the current time is already one.
        host().tick(1);
        // A multiple of 100 always falls within 100 ticks, so this limit is always enough.
        tickUntil(100, () -> level().getGameTime() % 100 == 0);
    }

    @Test
    void naturalChunksAreMarkedAndDecoratedAndRaiseThePlayersRadiationThere() {
        goTo(0, 3000);
        host().command("/pud radiation config generation_enabled true");
        assertTrue(tickUntil(20, () -> chunkAt(0, 3000) > 0)); // the scan runs every 20 server ticks
        // Radius 4 around chunk (0, 187) gives 81 chunks, all at the cap of 3.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) assertEquals(3, chunkAt(dx * 16, 3000 + dz * 16)); // the 9 x 9 chunks around
        // The fifth chunk east lies just outside the radius and stays unmarked.
        assertEquals(0, chunkAt(5 * 16, 3000));
        phase(10);
        // The ticks spent waiting for the scan already raised the player's radiation, so it is
        // cleared before the exposure is counted.
        host().command("/pud radiation reset Dev");
        host().tick(10);
        assertEquals(3, radiation()); // exposure scan: the chunk's 3 x 0.05 as block radiation 15, x 0.2
        host().tick(10);
        assertEquals(4, radiation());
        assertTrue(RadiationManager.isClientInRadiationChunk());
        // The HUD shows both values: the player's 4 of 100 and the chunk's 3.
        assertTrue(host().hud().containsAll(List.of("☢ Radiation: 4/100", "⚠ Zone radiation: 3")));
        // The decoration queue has to drain before any radiation dirt can be found.
        assertTrue(tickUntil(60, RadiationChunkHandler.PENDING_CHUNKS::isEmpty));
        // 3000 >> 4 is chunk z 187, the player's chunk.
        assertTrue(radiationDirtIn(0, 3000 >> 4) > 0);
    }

    @Test
    void miningOresQuicklyMarksAZoneAroundTheMinerAndIrradiatesHim() {
        mineAZone(0, 0);
        assertEquals(10, radiation()); // 90 / 9
        // (0, 0), (-1, 1) and (1, -1) are inside the 3 x 3 zone around chunk (0, 0); chunk (2, 0)
        // is outside it.
        assertEquals(List.of(90, 90, 90, 0), List.of(chunkAt(0, 0), chunkAt(-16, 16), chunkAt(16, -16), chunkAt(32, 0)));
        assertTrue(tickUntil(10, RadiationChunkHandler.PENDING_CHUNKS::isEmpty));
        // Even a corner chunk of the mined zone gets decorated.
        assertTrue(radiationDirtIn(-1, 1) > 0);
    }

    @Test
    void mobsInARadiationChunkAbsorbItSufferAndLoseItOutsideFasterInWater() {
        mineAZone(3000, 0);
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        goTo(3200, 0); // away from the zone and the mob
        // The reference health is taken before any pass has hurt the zombie.
        float full = zombie.getHealth();
        for (int pass = 1; pass <= 5; pass++) nextPass();
        // round(7.2) is 7 each pass, so 5 x 7 = 35, still under the first damage step at 40.
        assertEquals(35, MobRadiationHandler.getRadiation(zombie)); // round(90 x 0.08) a pass
        assertEquals(full, zombie.getHealth());
        nextPass();
        // 42 passes 40, so this pass costs half a heart.
        assertEquals(42, MobRadiationHandler.getRadiation(zombie));
        assertEquals(full - 0.5f, zombie.getHealth());
        for (int pass = 7; pass <= 9; pass++) nextPass();
        // Passes 6 to 8 reach 42, 49 and 56, each costing 0.5, and pass 9 reaches 63, which costs
        // 1.0 because it is past 60.
        assertEquals(63, MobRadiationHandler.getRadiation(zombie));
        assertEquals(full - 0.5f * 3 - 1.0f, zombie.getHealth()); // 0.5 from 40, 1.0 from 60
        assertEquals(2, zombie.getEffect(MobEffects.WEAKNESS).getAmplifier());

        zombie.teleportTo(3200.5, 64, 16.5); // out of the zone
        nextPass();
        // Outside the zone one pass takes 3, so 63 falls to 60.
        assertEquals(60, MobRadiationHandler.getRadiation(zombie));
        level().setBlock(zombie.blockPosition(), Blocks.WATER.defaultBlockState(), 3);
        nextPass();
        // 60 - 7.5 = 52.5, and the result is 52, not 53.
        assertEquals(52, MobRadiationHandler.getRadiation(zombie)); // 3 x 2.5 in water
        // The zombie and the water block are removed so they do not stay in the shared world.
        zombie.discard();
        level().setBlock(new BlockPos(3200, 64, 16), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void theStoreDecaysByTheRateEveryInterval() {
        mineAZone(-3000, 0);
        // The player leaves the zone, so the decayed value is read while no one stands in it.
        goTo(0, 0);
        host().command("/pud radiation config chunk_decay_rate 0.5");
        // With a 20-tick interval, each 20-tick step below sees exactly one decay.
        host().command("/pud radiation config chunk_decay_interval 20");
        try {
            int[] seen = new int[3];
            for (int i = 0; i < 3; i++) {
                host().tick(20);
                seen[i] = chunkAt(-3000, 0);
            }
            // 90 -> 45 -> 22 (from 22.5) -> 11.
            assertEquals(List.of(45, 22, 11), List.of(seen[0], seen[1], seen[2])); // floor(v x 0.5)
        } finally {
            // Restores the 6000-tick interval even when an assertion fails, so later tests do not
            // see fast decay.
            host().command("/pud radiation config chunk_decay_interval 6000");
        }
    }
}
