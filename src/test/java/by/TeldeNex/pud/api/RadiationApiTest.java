/*
 * Exercises the radiation facade against a running game. A human's level is clamped to 0..100,
 * while for a dragon, set and add calls can only raise it. Chunk, item, stack and ambient readings
 * are checked against world data and the inventory's contents. The extension turns natural
 * radiation off, so only the values the tests write are present.
 */
package by.TeldeNex.pud.api;

import static by.TeldeNex.pud.TestGame.asHuman;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The radiation facade reads and writes the running server's radiation state. */
class RadiationApiTest {
    /**
     * Shared by the whole class; noNaturalRadiation keeps background sources from shifting the
     * exact numbers the assertions expect.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().noNaturalRadiation();
    private static final RadiationApi api = PuDragonApi.radiation();

    @Test
    void aHumansRadiationIsClampedAndADragonsIsNeverLowered() {
        ServerPlayer player = player();
        assertTrue(api.isPlutoniumDragon(player));
        asHuman(() -> {
            assertFalse(api.isPlutoniumDragon(player));
            // 150 is above the cap, so 100 is stored; adding -30 then gives 70, and adding -200 to
            // 70 stops at 0 rather than going negative.
            api.setRadiation(player, 150);
            assertEquals(100, api.getRadiation(player));
            assertEquals(70, api.addRadiation(player, -30));
            assertEquals(70, api.getRadiation(player));
            assertEquals(0, api.addRadiation(player, -200));
            assertEquals(0, api.getRadiation(player));
        });
        // Back as a dragon, 60 is kept and the lower 20 and the -10 are ignored, so the level
        // stays 60; adding 15 then raises it to 75.
        api.setRadiation(player, 60);
        api.setRadiation(player, 20);
        api.addRadiation(player, -10);
        assertEquals(60, api.getRadiation(player));
        assertEquals(75, api.addRadiation(player, 15));
        assertEquals(75, api.getRadiation(player));
    }

    @Test
    void chunkAndAmbientRadiationAndItemValuesComeFromTheServer() {
        ServerPlayer player = player();
        player.getInventory().setItem(9, new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get(), 64));
        // Without these ticks getAmbientRadiation could use a scan made before slot 9 was filled.
        host().tick(10); // the inventory scan is reused for 10 ticks
        BlockPos pos = player.blockPosition();
        RadiationWorldData.get(host().server().overworld()).setChunkRadiation(pos, 40);
        assertEquals(40, api.getChunkRadiationAt(player, pos));
        // 16,000 blocks east lies in a chunk that was never given a value, so it reads 0.
        assertEquals(0, api.getChunkRadiationAt(player, pos.offset(16_000, 0, 0)));

        assertEquals(18, api.getItemRadiation(ModItems.PLUTONIUM_CRYSTAL.get()));
        assertEquals(5, api.getStackRadiation(new ItemStack(ModItems.URANIUM_INGOT.get(), 64)));
        // An item with no radiation value reads 0 rather than failing.
        assertEquals(0, api.getItemRadiation(ModItems.RADIATION_METER.get()));

        // 64 crystals in the bag (18 each) outweigh the chunk's 40: the sources combine by maximum.
        assertEquals(18 * 64, api.getAmbientRadiation(player));
    }
}
