package by.TeldeNex.pud.client.gui;

import static by.TeldeNex.pud.TestGame.closeScreens;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.shows;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.client.MinimapRenderer;
import by.TeldeNex.pud.handler.StrikeTargeting;
import by.TeldeNex.pud.handler.TargetTrackingHandler;
import java.lang.reflect.Field;
import java.util.Arrays;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** F9's target selector and M's strike map: what they list and draw, and what their buttons and fields send to the server. */
class TargetAndStrikeScreensTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2);

    @AfterEach
    void close() { closeScreens(); }

    @Test
    void f9ListsTheSummonedMobsAndItsLockReachesTargetTracking() {
        Entity zombie = summon("minecraft:zombie", "3 64 0");
        summon("minecraft:pig", "0 64 5");
        host().key("open_target_selector");
        host().tick(2); // the scan goes to the server and its answer back
        assertInstanceOf(TargetSelectorScreen.class, host().minecraft().screen);
        assertTrue(host().screen().containsAll(java.util.List.of("Found: 2 targets", "2.5m", "4.5m")), host().screen().toString());
        // 2.5m is the zombie's row. Selecting it and then locking sends the lock to the server.
        host().click("2.5m");
        host().click("Lock target");
        // One tick for the lock to reach the server. Locking also closes the selector.
        host().tick(1);
        assertEquals(zombie, TargetTrackingHandler.getTargetEntity(player()));
        assertTrue(shows(host().output(), "Locked entity.minecraft.zombie"));
        assertNull(host().minecraft().screen);

        host().tick(1);
        host().key("open_target_selector");
        // Clear lock is sent to the server like the lock, and takes effect one tick later.
        host().click("Clear lock");
        host().tick(1);
        assertFalse(TargetTrackingHandler.hasTarget(player()));
    }

    /** Cells of the terrain grid the server last sent to the minimap that have the given map colour. */
    private static long gridCells(MapColor color) throws ReflectiveOperationException {
        Field f = MinimapRenderer.class.getDeclaredField("serverGrid");
        f.setAccessible(true);
        // The grid holds opaque ARGB, so the map colour is matched with alpha 0xFF added.
        return Arrays.stream((int[]) f.get(null)).filter(c -> c == (0xFF000000 | color.col)).count();
    }

    @Test
    void theStrikeMapGetsTerrainForItsRangeAndItsConfirmedPointReachesStrikeTargeting() throws Exception {
        // An 8x8 stone patch in an otherwise grass top layer, so the stone cells can be counted.
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) host().command("/setblock " + x + " 63 " + z + " minecraft:stone");
        host().key("open_strike_map");
        host().tick(2);
        assertInstanceOf(StrikeCoordinateScreen.class, host().minecraft().screen);
        assertEquals(4, gridCells(MapColor.STONE)); // 64x64 cells over 256 blocks: the 8x8 patch covers 2x2 sampled cells
        assertEquals(64 * 64 - 4, gridCells(MapColor.GRASS));
        host().click("-"); // half the range: each cell covers a quarter of the ground
        host().tick(2);
        // At half the range each cell covers 2 blocks, so the patch now spans 4x4 = 16 cells.
        assertEquals(16, gridCells(MapColor.STONE));

        // Both boxes start at 0. The first click takes X, and the second takes Z once X reads 40.
        host().click("0");
        host().press("backspace");
        host().type("40");
        host().click("0");
        host().press("backspace");
        host().type("-25");
        host().click("Lock target");
        host().tick(1);
        // The point reaches the server one tick after the lock.
        assertArrayEquals(new double[]{40, -25}, StrikeTargeting.getCoords(player()));
        assertTrue(host().screen().contains("Locked: X 40, Z -25"), host().screen().toString());

        host().click("-25"); // an emptied box keeps the last value for its axis
        for (int i = 0; i < 3; i++) host().press("backspace");
        host().click("Apply");
        // From near the origin the point is 40 and 25 blocks off on the two axes: sqrt(1600 + 625)
        // ≈ 47.
        assertTrue(host().screen().contains("Selected: X 40, Z -25 (47 blocks)"), host().screen().toString());
        host().click("Clear");
        host().tick(1);
        // Clear removes the point on the server, and the screen then reports that none is locked.
        assertFalse(StrikeTargeting.hasCoords(player()));
        assertTrue(host().screen().contains("No strike point locked"));
    }
}
