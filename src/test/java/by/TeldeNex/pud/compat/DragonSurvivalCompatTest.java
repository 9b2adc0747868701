package by.TeldeNex.pud.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.Pu_Dragon;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.Test;

/** M17: the mod drives Dragon Survival's own data: flight for the species, and the cast animation by reflection. */
class DragonSurvivalCompatTest {

    @Test
    void aPlutoniumDragonGetsFlightAndItsSelectedAbilityStartsCasting() {
        StandInHost host = StandInHost.start(new StandInHost.Settings(Path.of("").toAbsolutePath(), "Dev", 0,
                "pu_dragon:plutonium_dragon", Map.of("radiation_breath", 2)));
        try {
            ServerPlayer player = host.player();
            host.tick(1);
            assertTrue(FlightData.getData(player).hasFlight);

            assertTrue(DragonSurvivalCompatHelper.triggerCastAnimation(player, Pu_Dragon.res("overload"), 5));
            assertTrue(DragonSurvivalCompatHelper.isCasting(player));
            assertSame(MagicData.getData(player).getSelectedAbility(), MagicData.getData(player).getCurrentlyCasting());
            host.tick(1); // the stand-in's ability has no cast time: the cast ends on the next tick
            assertFalse(DragonSurvivalCompatHelper.isCasting(player));

            DragonStateHandler state = DragonStateProvider.getData(player);
            Holder<DragonSpecies> dragon = state.species();
            state.setSpecies(player, null); // a human has no ability to cast
            assertFalse(DragonSurvivalCompatHelper.triggerCastAnimation(player, Pu_Dragon.res("overload"), 5));
            assertFalse(DragonSurvivalCompatHelper.isCasting(player));
            state.setSpecies(player, dragon);
        } finally {
            host.stop();
        }
    }
}
