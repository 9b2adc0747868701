package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.skill.SkillRig.entities;
import static by.TeldeNex.pud.skill.SkillRig.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.handler.ProjectileLockManager;
import java.io.IOException;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S13 with E14: the fire-control lock turns what is ahead red, then fireballs fly to it and burn it. */
class ProjectileLockTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        host = SkillRig.start(SkillRig.PD, "plutonium_projectile:1");
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void whatIsAheadIsLockedThenHitByFireballs() {
        LivingEntity mob = summon(host, "minecraft:zombie", "~ ~ ~12");
        SkillRig.join(host, "Builder", 1.5, 8.5, GameType.CREATIVE);
        host.command("/tag @s add pu_dragon_projectile_fx");
        host.tick(55); // a target turns red after 50 ticks in view
        assertEquals(List.of(mob), ProjectileLockManager.getRedTargets(host.player())); // not the creative player
        for (int i = 0; i < 40 && entities(host, "pu_dragon:plutonium_fireball").isEmpty(); i++) host.tick(1);
        assertFalse(entities(host, "pu_dragon:plutonium_fireball").isEmpty()); // fired when all were red for 25 ticks
        for (int i = 0; i < 100 && !entities(host, "pu_dragon:plutonium_fireball").isEmpty(); i++) host.tick(1);
        assertTrue(mob.getHealth() < 20 && mob.getRemainingFireTicks() > 0, "health " + mob.getHealth());
    }

    @Test
    void aHumanGetsNoLock() {
        ServerPlayer human = SkillRig.join(host, "Human", 900.5, 0.5, GameType.SURVIVAL);
        host.command("/tag Human add pu_dragon_projectile_fx");
        host.tick(2);
        assertFalse(ProjectileLockManager.hasActiveSession(human));
    }
}
