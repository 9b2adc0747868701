package by.TeldeNex.pud.compat;

import static by.TeldeNex.pud.TestGame.asHuman;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.TestGame;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The mod drives Dragon Survival's cast animation by reflection (the flight it gives the species is PlutoniumDragonStateTest's). */
class DragonSurvivalCompatTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("radiation_breath:2").op(0);

    @Test
    void aPlutoniumDragonsSelectedAbilityStartsCastingButAHumanHasNone() {
        // The ability is started through reflection, and true means a cast began for the player's
        // selected ability.
        assertTrue(DragonSurvivalCompatHelper.triggerCastAnimation(player(), Pu_Dragon.res("overload"), 5));
        assertTrue(DragonSurvivalCompatHelper.isCasting(player()));
        // The cast in progress is the same object as the selected ability, so the cast ran on the
        // selection.
        assertSame(MagicData.getData(player()).getSelectedAbility(), MagicData.getData(player()).getCurrentlyCasting());
        host().tick(1); // the stand-in's ability has no cast time: the cast ends on the next tick

        asHuman(() -> { // a human has no ability to cast
            assertFalse(DragonSurvivalCompatHelper.triggerCastAnimation(player(), Pu_Dragon.res("overload"), 5));
            assertFalse(DragonSurvivalCompatHelper.isCasting(player()));
        });
    }
}
