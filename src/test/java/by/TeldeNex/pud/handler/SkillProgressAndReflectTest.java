package by.TeldeNex.pud.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.DragonTestHost;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The achievement hooks and the quantum reflection (issue 7): a skill use counted by /pud progress, a quantumized dragon reflecting a hit. */
class SkillProgressAndReflectTest {
    private static DragonTestHost t;
    private static StandInHost host;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        t = new DragonTestHost("radiation_breath", "nuclear_power");
        host = t.host;
        player = t.player;
        host.tick(1);
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void aRadiationBreathCastIsCountedByProgress() {
        String uses = Component.translatable("cmd.pud.text.58").getString();
        assertTrue(host.command("/pud progress").contains(uses + "0 / 100"));
        t.level("radiation_breath", 1);
        host.cast("radiation_breath", 1);
        host.tick(1);
        List<String> progress = host.command("/pud progress");
        assertTrue(progress.contains(uses + "1 / 100"), progress.toString());
    }

    @Test
    void aQuantumizedDragonReflectsAHitOntoItsAttackerAndNuclearPowerGrantsQuantumProc() {
        t.level("nuclear_power", 1);
        ServerLevel level = t.level;
        LivingEntity zombie = t.zombie("~2 ~ ~");
        host.command("/effect give @s pu_dragon:quantumized 30");
        host.tick(1); // the effect's tick makes the dragon invulnerable
        assertTrue(t.advancementDone("quantum_proc"));
        assertFalse(player.hurtServer(level, level.damageSources().mobAttack(zombie), 6f));
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertEquals(16f, zombie.getHealth()); // 20% of its max health, as true damage

        host.command("/effect clear @s pu_dragon:quantumized");
        host.tick(20);
        assertTrue(player.hurtServer(level, level.damageSources().mobAttack(zombie), 6f));
        assertEquals(16f, zombie.getHealth());
    }
}
