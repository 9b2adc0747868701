/*
 * Checks two handler hooks through the game harness: one radiation breath cast raising the
 * skill-use count that /pud progress shows, and the quantumized effect turning a hit into damage
 * on the attacker. Clearing the effect afterwards shows that hits land again and that reflection
 * stops.
 */
package by.TeldeNex.pud.handler;

import static by.TeldeNex.pud.TestGame.abilityLevel;
import static by.TeldeNex.pud.TestGame.advancementDone;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The achievement hooks and the quantum reflection: a skill use counted by /pud progress, a quantumized dragon reflecting a hit. */
class SkillProgressAndReflectTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("radiation_breath", "nuclear_power").ticks(1);

    @Test
    void aRadiationBreathCastIsCountedByProgress() {
        // Progress lines are this translated label followed by the count over 100, so the label is
        // built the same way the command builds it.
        String uses = Component.translatable("cmd.pud.text.58").getString();
        assertTrue(host().command("/pud progress").contains(uses + "0 / 100"));
        abilityLevel("radiation_breath", 1);
        host().cast("radiation_breath", 1);
        // The tick lets the completed cast be counted before progress is read again.
        host().tick(1);
        List<String> progress = host().command("/pud progress");
        assertTrue(progress.contains(uses + "1 / 100"), progress.toString());
    }

    @Test
    void aQuantumizedDragonReflectsAHitOntoItsAttackerAndNuclearPowerGrantsQuantumProc() {
        abilityLevel("nuclear_power", 1);
        ServerLevel level = level();
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        host().command("/effect give @s pu_dragon:quantumized 30");
        host().tick(1); // the effect's tick makes the dragon invulnerable
        assertTrue(advancementDone("quantum_proc"));
        // hurtServer returning false means the hit was not applied to the quantumized dragon.
        assertFalse(player().hurtServer(level, level.damageSources().mobAttack(zombie), 6f));
        assertEquals(player().getMaxHealth(), player().getHealth());
        // The zombie's 20 max health times 20% is 4, leaving 16.
        assertEquals(16f, zombie.getHealth()); // 20% of its max health, as true damage

        host().command("/effect clear @s pu_dragon:quantumized");
        // 20 ticks after the effect is cleared the dragon can be hurt again.
        host().tick(20);
        assertTrue(player().hurtServer(level, level.damageSources().mobAttack(zombie), 6f));
        // The zombie's health is unchanged, so nothing was reflected once the effect was gone.
        assertEquals(16f, zombie.getHealth());
    }
}
