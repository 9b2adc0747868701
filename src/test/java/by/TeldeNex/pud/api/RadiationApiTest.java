package by.TeldeNex.pud.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.radiation.RadiationJsonConfig;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModItems;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A2-A4: the radiation facade reads and writes the running server's radiation state. */
class RadiationApiTest {
    private static StandInHost host;
    private static final RadiationApi api = PuDragonApi.radiation();

    @BeforeAll
    static void start() {
        host = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", 4, "pu_dragon:plutonium_dragon", Map.of()));
        RadiationJsonConfig.setGenerationEnabled(false); // no natural radiation chunks or ore around the player
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void aHumansRadiationIsClampedAndADragonsIsNeverLowered() {
        ServerPlayer player = host.player();
        DragonStateHandler state = DragonStateProvider.getData(player);
        Holder<DragonSpecies> dragon = state.species();
        assertTrue(api.isPlutoniumDragon(player));
        state.setSpecies(player, null);
        try {
            assertFalse(api.isPlutoniumDragon(player));
            api.setRadiation(player, 150);
            assertEquals(100, api.getRadiation(player));
            assertEquals(70, api.addRadiation(player, -30));
            assertEquals(70, api.getRadiation(player));
            assertEquals(0, api.addRadiation(player, -200));
            assertEquals(0, api.getRadiation(player));
        } finally {
            state.setSpecies(player, dragon);
        }
        api.setRadiation(player, 60);
        api.setRadiation(player, 20);
        api.addRadiation(player, -10);
        assertEquals(60, api.getRadiation(player));
        assertEquals(75, api.addRadiation(player, 15));
        assertEquals(75, api.getRadiation(player));
    }

    @Test
    void chunkAndAmbientRadiationAndItemValuesComeFromTheServer() {
        ServerPlayer player = host.player();
        player.getInventory().setItem(9, new ItemStack(ModItems.PLUTONIUM_CRYSTAL.get(), 64));
        host.tick(10); // the inventory scan is reused for 10 ticks
        BlockPos pos = player.blockPosition();
        RadiationWorldData.get(host.server().overworld()).setChunkRadiation(pos, 40);
        assertEquals(40, api.getChunkRadiationAt(player, pos));
        assertEquals(0, api.getChunkRadiationAt(player, pos.offset(16_000, 0, 0)));

        assertEquals(18, api.getItemRadiation(ModItems.PLUTONIUM_CRYSTAL.get()));
        assertEquals(5, api.getStackRadiation(new ItemStack(ModItems.URANIUM_INGOT.get(), 64)));
        assertEquals(0, api.getItemRadiation(ModItems.RADIATION_METER.get()));

        // 64 crystals in the bag (18 each) outweigh the chunk's 40: the sources combine by maximum.
        assertEquals(18 * 64, api.getAmbientRadiation(player));
    }
}
