/*
 * Builds radiation dirt and radiation monitor blocks with /setblock, then drives the game tick by
 * tick. The dirt test lays alternating water and dirt rows in one chunk and plain radiation dirt
 * in another. It then counts blocks after random ticks to show that reversion happens only beside
 * water and that the dirt never spreads. The monitor test reads redstone output against a chunk
 * radiation value, opens the settings panel with an empty hand, and sends config payloads as the
 * panel's Save does, checking clamping, direction and the on-delay.
 */
package by.TeldeNex.pud.block;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.block.entity.RadiationMonitorBlockEntity;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Radiation dirt and the radiation monitor from the start: /setblock, then ticks, a block use and the monitor screen's payload. */
class RadiationDirtAndMonitorTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    private static String block(int x, int y, int z) { return BuiltInRegistries.BLOCK.getKey(level().getBlockState(new BlockPos(x, y, z)).getBlock()).getPath(); }

    private static void setblock(int x, int y, int z, String block) { host().command("/setblock " + x + " " + y + " " + z + " " + block); }

    /**
     * Counts matching blocks over the 16 x columns of chunk column chunkX, at height y; the z
     * range 32..47 is fixed to the rows the dirt test fills.
     */
    private static int count(int chunkX, int y, String block) {
        int n = 0;
        for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) for (int z = 32; z < 48; z++) if (block(x, y, z).equals(block)) n++;
        return n;
    }

    @Test
    void radiationDirtRevertsBesideWaterAndDoesNotSpread() {
        // Chunk 2,2: rows of radiation dirt between rows of water. Chunk 4,2: radiation dirt with no water near.
        for (int x = 32; x < 48; x++)
            for (int z = 32; z < 48; z++) {
                // Even z gets water and odd z radiation dirt, so each x has 8 dirt rows: 16 × 8 =
                // 128 dirt blocks in chunk 2, each with water beside it.
                setblock(x, 64, z, z % 2 == 0 ? "minecraft:water" : "pu_dragon:radiation_dirt");
                // x + 32 spans 64..79 (chunk 4), giving 256 dirt blocks with no water nearby;
                // chunk 5 is counted too, so any dirt spreading east would push the total above
                // 256.
                setblock(x + 32, 64, z, "pu_dragon:radiation_dirt");
            }
        host().tick(300); // random ticks: 3 a section each tick; 30% of those on dirt beside water revert
        int reverted = count(2, 64, "dirt");
        assertTrue(reverted > 0, "some radiation dirt beside water became dirt");
        // Reverted plus remaining must still be 128; any spread within the chunk would make the
        // sum larger.
        assertEquals(128, reverted + count(2, 64, "radiation_dirt"));
        assertEquals(256, count(4, 64, "radiation_dirt") + count(5, 64, "radiation_dirt"), "no water, no change");
        // Layer 63 is counted to show that no radiation dirt appears underneath.
        assertEquals(0, count(2, 63, "radiation_dirt") + count(4, 63, "radiation_dirt") + count(5, 63, "radiation_dirt"), "the ground below stays as it was");
    }

    @Test
    void monitorSavesItsSettingsAndSignalsPastItsThreshold() {
        BlockPos at = new BlockPos(100, 64, 100), clean = new BlockPos(-100, 64, -100);
        // Only the monitor's chunk gets 40; the monitor at -100,-100 sits in a chunk that was
        // never set, so its output must stay 0.
        RadiationWorldData.get(level()).setChunkRadiation(at, 40); // a radiation chunk
        setblock(100, 64, 100, "pu_dragon:radiation_monitor");
        setblock(-100, 64, -100, "pu_dragon:radiation_monitor");
        RadiationMonitorBlockEntity monitor = (RadiationMonitorBlockEntity) level().getBlockEntity(at);
        // Readings arrive over these 20-tick steps, and one step alone does not cover the
        // on-delay.
        host().tick(20);
        assertEquals(0, signal(at), "threshold 30 reached: on after a delay of 2 readings");
        host().tick(20);
        assertEquals(40, monitor.getCurrentRadiation());
        assertEquals(15, signal(at));
        assertEquals(0, signal(clean));

        // Drains the messages gathered so far, so get(0) below is the save confirmation.
        host().output();
        player().teleportTo(100.5, 64, 103.5); // within reach of the monitor
        assertEquals(InteractionResult.SUCCESS, host().useOn(at, Direction.UP)); // empty hand: the settings panel
        host().tick(1);
        assertTrue(host().screen().get(0).endsWith("Radiation Monitor"), host().screen().toString());
        // Range 300 is over the maximum; threshold 41 is one above the chunk's 40, so the signal
        // has to drop.
        ModNetwork.sendRadiationMonitorConfig(at, 300, 41, Direction.EAST.get3DDataValue(), 0, false); // the panel's Save
        host().tick(1);
        assertEquals("[overlay] Radiation monitor settings saved", host().output().get(0));
        assertEquals(256, monitor.getRange(), "range clamped to 16..256");
        assertEquals(Direction.EAST, monitor.getSignalDirection());
        host().tick(10);
        assertEquals(0, signal(at), "below threshold 41: off at once");
        // Range 16 is the minimum and threshold 40 equals the reading, so reaching the threshold
        // is enough to switch on.
        ModNetwork.sendRadiationMonitorConfig(at, 16, 40, 2, 0, true);
        host().tick(11);
        assertEquals(15, signal(at), "delay 0: on at the next reading");
        // Closes the panel opened above, so no screen stays open after the test.
        host().minecraft().setScreen(null);
    }

    /**
     * The redstone strength the block's state reports toward Direction.NORTH.
     */
    private static int signal(BlockPos p) { return level().getBlockState(p).getSignal(level(), p, Direction.NORTH); }
}
