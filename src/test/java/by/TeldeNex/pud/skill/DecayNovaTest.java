/*
 * Runs the decay nova two ways: as a held cast, which leaves a crater and a zone that withers and
 * slows a zombie, and as the effect given by command, which leaves a zone and then removes itself.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.is;
import static by.TeldeNex.pud.TestGame.near;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.standAt;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.effect.ModEffects;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The decay nova leaves its zone and crater; the zone withers and slows what stands in it. */
class DecayNovaTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("decay_nova:1").ticks(2).pastEntrance();

    @Test
    void theNovaLeavesACraterAndAZoneThatDecaysWhatIsInside() {
        standAt(0.5, 0.5);
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~5");
        // Holds the cast two ticks past its 20-tick cast time so it completes.
        host().cast("decay_nova", 22); // 20 ticks to cast
        assertEquals(1, near("pu_dragon:decay_zone", 1).size());
        // The block under the player is gone and the one 12 blocks out is still grass, so the
        // crater's edge lies between them.
        assertTrue(is(0, 63, 0, Blocks.AIR) && is(0, 63, 12, Blocks.GRASS_BLOCK), "an 11-block crater");
        // Gives the zone 40 ticks to apply its effects and damage to the zombie 5 blocks away.
        host().tick(40);
        assertTrue(mob.hasEffect(MobEffects.WITHER) && mob.hasEffect(MobEffects.SLOWNESS));
        assertTrue(mob.getHealth() < 20);
    }

    @Test
    void theEffectFiresOnceAndLeavesAZone() {
        // x 300 keeps this zone clear of the first test's crater.
        standAt(300.5, 0.5);
        host().command("/effect give @s pu_dragon:decay_nova 5");
        host().tick(2);
        assertEquals(1, near("pu_dragon:decay_zone", 1).size());
        // The effect is removed once it fires, so only one zone appears.
        assertFalse(player().hasEffect(ModEffects.decayNovaHolder()));
    }
}
