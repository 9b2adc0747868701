package by.TeldeNex.pud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import by.TeldeNex.pud.radiation.RadiationWorldData;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CoordinateApiTest {

    @Test
    void chunkKeysFindTheValuesThatRadiationWorldDataStores() {
        CoordinateApi api = PuDragonApi.coordinates();
        RadiationWorldData data = new RadiationWorldData();
        data.setChunkRadiation(new BlockPos(-1, 70, 33), 40);
        data.setChunkRadiation(new BlockPos(20, 70, -17), 250);

        long key = api.chunkKey(-1, 33);
        assertEquals(40, data.getChunkRadiationByKey(key));
        assertEquals(key, api.chunkKeyOfChunk(-1, 2));
        assertEquals(-1, api.chunkX(key));
        assertEquals(2, api.chunkZ(key));
        // Values are clamped to 100 by the store; block 20,-17 is chunk 1,-2.
        assertEquals(100, data.getChunkRadiationByKey(api.chunkKeyOfChunk(1, -2)));
        assertEquals(0, data.getChunkRadiationByKey(api.chunkKey(0, 0)));
    }
}
