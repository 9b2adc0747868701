/*
 * Tests gravity compression at level 3, through a cast and through the effect given by command.
 * Targets ahead of the player lose gravity, get full slowness and take damage over time, while a
 * gravity field pulls in what is near the player. Each later check confirms that targets are let
 * go: on sneaking, when the effect runs out, when it is cleared and when the hold reaches its
 * limit. The chunk ticket at (0, 0) shows that the hold keeps the target's chunk loaded only while
 * it lasts.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.near;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.effect.ModEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Targets ahead are pinned and hurt, the field appears, and sneaking lets them go. */
class GravityCompressionTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("gravity_compression:3").ticks(2).pastEntrance();

    @Test
    void mobsAheadArePinnedAndHurtCreativePlayersAreNotAndSneakingReleases() {
        // One zombie is 10 blocks ahead, in the cast's path; the other is 4 blocks behind, out of
        // it.
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~10"), behind = summon("minecraft:zombie", "~ ~ ~-4");
        // The creative player stands ahead within reach, yet is never held.
        ServerPlayer creative = join("Builder", 1.5, 8.5, GameType.CREATIVE);
        host().cast("gravity_compression", 22); // 20 ticks to cast
        assertTrue(player().hasEffect(ModEffects.gravityCompressionHolder()));
        assertTrue(mob.isNoGravity());
        assertFalse(creative.isNoGravity()); // level 3 holds up to 3 targets, but never a creative player
        host().tick(80);
        // 255 is the highest amplifier, so the held mob cannot move.
        assertEquals(255, mob.getEffect(MobEffects.SLOWNESS).getAmplifier());
        // 80 ticks at 1 damage every 20 take a 20-health zombie down to 17 or less.
        assertTrue(mob.getHealth() <= 17, "1 damage every 20 ticks: " + mob.getHealth());
        assertFalse(near("pu_dragon:gravity_field", 2).isEmpty()); // every 80 ticks at the holder
        assertTrue(behind.distanceTo(player()) < 2.1, "the field draws in what is around it"); // halfway each tick

        // Pressing sneak ends the hold early, and the player sees an overlay message.
        host().key("key.sneak");
        host().tick(1);
        assertTrue(host().output().contains("[overlay] Gravity compression released"));
        assertFalse(player().hasEffect(ModEffects.gravityCompressionHolder()));
        assertFalse(mob.isNoGravity());
    }

    @Test
    void targetsAreLetGoWhenTheEffectRunsOutOrTimesOut() {
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~10");
        // One second is 20 ticks, so the effect expires before the 22 ticks that follow.
        host().command("/effect give @s pu_dragon:gravity_compression 1");
        host().tick(2);
        assertTrue(mob.isNoGravity());
        // While the hold lasts, the chunk at (0, 0) keeps a ticket.
        assertTrue(level().getChunkSource().hasTicket(0, 0));
        host().tick(20);
        assertFalse(player().hasEffect(ModEffects.gravityCompressionHolder()));
        assertFalse(mob.isNoGravity());
        assertFalse(level().getChunkSource().hasTicket(0, 0));

        host().command("/effect give @s pu_dragon:gravity_compression 30");
        host().tick(2);
        host().command("/effect clear @s pu_dragon:gravity_compression"); // removed, not run out
        assertFalse(mob.isNoGravity());
        assertFalse(level().getChunkSource().hasTicket(0, 0));

        mob.setInvulnerable(true); // outlives the 300 damage of the hold
        // 400 seconds is 8000 ticks, more than the 6000-tick hold, so the release below comes from
        // the time limit, not from the effect running out.
        host().command("/effect give @s pu_dragon:gravity_compression 400");
        host().tick(2);
        assertTrue(mob.isNoGravity());
        host().tick(6000); // the longest hold
        assertFalse(player().hasEffect(ModEffects.gravityCompressionHolder()));
        assertFalse(mob.isNoGravity());
    }
}
