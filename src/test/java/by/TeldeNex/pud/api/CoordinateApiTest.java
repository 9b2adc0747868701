/*
 * Runs without a game: it stores values in a fresh RadiationWorldData and reads them back through
 * keys built by the coordinate API, then checks snapping, height limits and horizontal distance.
 */
package by.TeldeNex.pud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.radiation.RadiationWorldData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The coordinate helpers, whose chunk keys must find what RadiationWorldData stores. */
class CoordinateApiTest {

    @Test
    void chunkKeysFindTheValuesThatRadiationWorldDataStoresAndPositionsSnapToTheBlockGrid() {
        CoordinateApi api = PuDragonApi.coordinates();
        RadiationWorldData data = new RadiationWorldData();
        data.setChunkRadiation(new BlockPos(-1, 70, 33), 40);
        data.setChunkRadiation(new BlockPos(20, 70, -17), 250);

        // Block x -1 floors to chunk -1 and block z 33 to chunk 2, so this key equals that chunk's
        // key.
        long key = api.chunkKey(-1, 33);
        assertEquals(40, data.getChunkRadiationByKey(key));
        assertEquals(key, api.chunkKeyOfChunk(-1, 2));
        assertEquals(-1, api.chunkX(key));
        assertEquals(2, api.chunkZ(key));
        // Values are clamped to 100 by the store; block 20,-17 is chunk 1,-2.
        assertEquals(100, data.getChunkRadiationByKey(api.chunkKeyOfChunk(1, -2)));
        // A chunk that holds nothing reads as 0.
        assertEquals(0, data.getChunkRadiationByKey(api.chunkKey(0, 0)));

        // Only x and z snap: -0.3 floors to -1, giving -0.5, and 2.7 gives 2.5; y keeps 70.25.
        assertEquals(new Vec3(-0.5, 70.25, 2.5), api.snapToBlockCenter(new Vec3(-0.3, 70.25, 2.7)));
        // Both ends, -2048 and 2048, are inside the valid range.
        assertTrue(api.isValidHeight(-2048) && api.isValidHeight(2048));
        assertFalse(api.isValidHeight(2049));
        // Height is ignored: dx 3 and dz 4 give 5.
        assertEquals(5.0, api.horizontalDistance(new Vec3(1, 0, 1), new Vec3(4, 90, 5)), 1e-9);
    }
}
