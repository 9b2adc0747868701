/*
 * Casts the level 1 plutonium projectile at a zombie 12 blocks ahead and follows the lock from red
 * targets to fireballs. It then checks that a human given the cast tag gets no lock and that the
 * HUD reports the salvo. Each test first waits for the ability's cooldown to reach 0.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.ability;
import static by.TeldeNex.pud.TestGame.entities;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.handler.ProjectileLockManager;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The fire-control lock turns what is ahead red, then fireballs fly to it and burn it. */
class ProjectileLockTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("plutonium_projectile:1").ticks(2).pastEntrance();

    @BeforeEach
    void offCooldown() {
        // Waits up to 200 ticks, because the test order is not fixed and any test may follow a
        // cast.
        tickUntil(200, () -> ability("plutonium_projectile").cooldown() == 0); // another test's cast
    }

    @Test
    void whatIsAheadIsLockedThenHitByFireballs() {
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~12");
        // A creative player placed in view, which must not appear among the red targets.
        join("Builder", 1.5, 8.5, GameType.CREATIVE);
        host().cast("plutonium_projectile", 10); // 10 ticks to cast
        // 55 ticks is past the 50 a target needs in view to turn red.
        host().tick(55); // a target turns red after 50 ticks in view
        // The list must equal a list of the zombie alone.
        assertEquals(List.of(mob), ProjectileLockManager.getRedTargets(player())); // not the creative player
        assertTrue(tickUntil(40, () -> !entities("pu_dragon:plutonium_fireball").isEmpty())); // fired when all were red for 25 ticks
        // Waits up to 100 ticks for every fireball to be gone before checking the zombie's damage
        // and fire.
        tickUntil(100, () -> entities("pu_dragon:plutonium_fireball").isEmpty());
        assertTrue(mob.getHealth() < 20 && mob.getRemainingFireTicks() > 0, "health " + mob.getHealth());
    }

    @Test
    void aHumanGetsNoLock() {
        ServerPlayer human = join("Human", 900.5, 0.5, GameType.SURVIVAL);
        // The tag is added by command, with no cast, to a survival player far from the host.
        host().command("/tag Human add pu_dragon_projectile_fx");
        host().tick(2);
        assertFalse(ProjectileLockManager.hasActiveSession(human));
    }

    @Test
    void theLockHudShowsTheFiredSalvo() {
        summon("minecraft:zombie", "~ ~ ~12");
        host().cast("plutonium_projectile", 10);
        assertTrue(tickUntil(120, () -> host().hud().contains("Salvo fired")), host().hud().toString());
        // The session must end within 100 ticks after the HUD shows the salvo.
        assertTrue(tickUntil(100, () -> !ProjectileLockManager.hasActiveSession(player()))); // ended after its clear delay
    }
}
