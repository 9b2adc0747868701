package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.skill.SkillRig.near;
import static by.TeldeNex.pud.skill.SkillRig.standAt;
import static by.TeldeNex.pud.skill.SkillRig.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** S5 with X4, E1, E5: the nuclear blast effect, its damage pass, white hole, shockwaves and crater. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NuclearBlastTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        host = SkillRig.start(SkillRig.PD, "nuclear_blast:1");
    }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    @Order(1)
    void theBlastKillsMobsSparesTheCasterAndCreativePlayersAndLeavesACrater() {
        standAt(host, 0.5, 0.5);
        LivingEntity mob = summon(host, "minecraft:zombie", "~20 ~ ~");
        ServerPlayer creative = SkillRig.join(host, "Builder", 10.5, 0.5, GameType.CREATIVE);
        host.command("/effect give @s pu_dragon:nuclear_blast 1");
        host.tick(3);
        assertEquals(1, near(host, "pu_dragon:white_hole", 2).size());
        assertEquals(3, near(host, "pu_dragon:shockwave", 2).size());
        host.tick(100);
        assertTrue(mob.isDeadOrDying());
        assertTrue(host.player().isAlive());
        assertEquals(20, creative.getHealth());
        assertTrue(creative.getActiveEffects().isEmpty() && creative.getRemainingFireTicks() == 0); // left out of the damage pass
        // the crater: ground, dirt and stone under the blast are gone
        for (int y = 63; y > 40; y -= 5) assertTrue(SkillRig.is(host, 0, y, 0, Blocks.AIR), "y " + y);
        host.tick(200);
        assertTrue(near(host, "pu_dragon:white_hole", 2).isEmpty()); // it ejects and goes at the end of its life
    }

    @Test
    @Order(2)
    void aHumanGivenTheEffectSetsOffNothing() {
        ServerPlayer human = SkillRig.join(host, "Human", 3000.5, 0.5, GameType.SURVIVAL);
        LivingEntity mob = summon(host, "minecraft:zombie", "3010 64 0");
        host.command("/effect give Human pu_dragon:nuclear_blast 1");
        host.tick(20);
        assertEquals(20, mob.getHealth());
        assertTrue(SkillRig.is(host, 3000, 63, 0, Blocks.GRASS_BLOCK));
        assertTrue(human.isAlive());
    }

    @Test
    @Order(3)
    void withBlockBreakingToggledOffTheGroundStays() {
        host.key("toggle_nuclear_break"); // F10
        host.tick(600); // the blast's 30 s cooldown
        standAt(host, -3000.5, 0.5);
        LivingEntity mob = summon(host, "minecraft:zombie", "~20 ~ ~");
        host.command("/effect give @s pu_dragon:nuclear_blast 1");
        host.tick(100);
        assertTrue(mob.isDeadOrDying());
        assertFalse(near(host, "pu_dragon:white_hole", 2).isEmpty());
        for (int y = 60; y > 40; y -= 5) assertTrue(!SkillRig.is(host, -3001, y, 0, Blocks.AIR), "y " + y);
    }
}
