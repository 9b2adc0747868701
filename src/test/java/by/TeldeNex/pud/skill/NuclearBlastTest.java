/*
 * Tests the nuclear blast in a fixed order. The first test casts it and checks the white hole,
 * shockwaves, kills, spared players and crater. The second gives the effect to a human, which does
 * nothing. The third turns block breaking off and checks that the ground stays. The order matters:
 * the third test flips the break toggle, which stays flipped afterwards, and it waits out the
 * cooldown started by the first test's blast.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.is;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.near;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.standAt;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.TestMethodOrder;

/** The nuclear blast effect, its damage pass, white hole, shockwaves and crater. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NuclearBlastTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("nuclear_blast:1").ticks(2).pastEntrance();

    @Test
    @Order(1)
    void theBlastKillsMobsSparesTheCasterAndCreativePlayersAndLeavesACrater() {
        standAt(0.5, 0.5);
        LivingEntity mob = summon("minecraft:zombie", "~20 ~ ~");
        ServerPlayer creative = join("Builder", 10.5, 0.5, GameType.CREATIVE);
        // A radiation monitor inside the blast radius shows that the crater removes block entities
        // as well as blocks.
        host().command("/setblock 5 64 5 pu_dragon:radiation_monitor");
        host().cast("nuclear_blast", 40); // 40 ticks to cast
        // Three ticks after the cast, one white hole and three shockwaves already exist near the
        // player.
        host().tick(3);
        assertEquals(1, near("pu_dragon:white_hole", 2).size());
        assertEquals(3, near("pu_dragon:shockwave", 2).size());
        host().tick(100);
        assertTrue(mob.isDeadOrDying());
        assertTrue(player().isAlive());
        assertEquals(20, creative.getHealth());
        assertTrue(creative.getActiveEffects().isEmpty() && creative.getRemainingFireTicks() == 0); // left out of the damage pass
        // the crater: ground, dirt and stone under the blast are gone
        for (int y = 63; y > 40; y -= 5) assertTrue(is(0, y, 0, Blocks.AIR), "y " + y);
        assertTrue(is(5, 64, 5, Blocks.AIR) && level().getBlockEntity(new BlockPos(5, 64, 5)) == null, "the monitor goes with its block entity");
        // 200 more ticks let the white hole reach the end of its life.
        host().tick(200);
        assertTrue(near("pu_dragon:white_hole", 2).isEmpty()); // it ejects and goes at the end of its life
    }

    @Test
    @Order(2)
    void aHumanGivenTheEffectSetsOffNothing() {
        // A non-dragon player far from the other tests gets the effect, and neither a zombie 10
        // blocks away nor the ground is affected.
        ServerPlayer human = join("Human", 3000.5, 0.5, GameType.SURVIVAL);
        LivingEntity mob = summon("minecraft:zombie", "3010 64 0");
        host().command("/effect give Human pu_dragon:nuclear_blast 1");
        host().tick(20);
        assertEquals(20, mob.getHealth());
        assertTrue(is(3000, 63, 0, Blocks.GRASS_BLOCK));
        assertTrue(human.isAlive());
    }

    @Test
    @Order(3)
    void withBlockBreakingToggledOffTheGroundStays() {
        // The toggle stays off for the rest of the run, which is why this test runs last.
        host().key("toggle_nuclear_break"); // F10
        host().tick(600); // the blast's 30 s cooldown
        standAt(-3000.5, 0.5);
        LivingEntity mob = summon("minecraft:zombie", "~20 ~ ~");
        host().command("/effect give @s pu_dragon:nuclear_blast 1");
        host().tick(100);
        assertTrue(mob.isDeadOrDying());
        // With breaking off the blast still kills and still makes its white hole; only the blocks
        // are spared.
        assertFalse(near("pu_dragon:white_hole", 2).isEmpty());
        // y 60, 55, 50 and 45 under x -3001 stay solid.
        for (int y = 60; y > 40; y -= 5) assertTrue(!is(-3001, y, 0, Blocks.AIR), "y " + y);
    }
}
