/*
 * Tests laser guidance from target choice to impact. A target packet sent before the cast selects
 * the zombie 60 blocks east, and the cast shows a 36-radius circle with no laser yet. After the
 * countdown a laser entity locks on the target's x, and later a beam kills the target and digs a
 * shaft to y 0. The caster's health and the ground under the caster are checked to show that only
 * the target's column is hit.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.entities;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.is;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.entity.LaserGuidanceEntity;
import by.TeldeNex.pud.entity.MagicCircleEntity;
import by.TeldeNex.pud.network.TargetSelectPayload;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The circle counts down, the orbital laser falls on the chosen target, hurts it and digs its shaft. */
class LaserGuidanceTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("laser_guidance:1").ticks(2).pastEntrance();

    @Test
    void theLaserFallsOnTheChosenTargetAfterTheCircleAndDigsItsShaft() {
        LivingEntity target = summon("minecraft:zombie", "~60 ~ ~");
        // Sends the target choice as a client would, before the cast begins.
        ClientPacketDistributor.sendToServer(new TargetSelectPayload(target.getUUID(), 0xFFFF4444, 64));
        // Held two ticks past the 10-tick cast time.
        host().cast("laser_guidance", 12); // 10 ticks to cast
        List<Entity> circle = entities("pu_dragon:magic_circle");
        assertEquals(1, circle.size());
        assertEquals(36, ((MagicCircleEntity) circle.get(0)).getRadius(), 1e-4); // 36 + 8 per amplifier
        // During the countdown only the circle exists, not the laser.
        assertTrue(entities("pu_dragon:laser_guidance").isEmpty());
        assertTrue(host().output().contains("Laser guidance locked on " + target.getName().getString()), "the lock message");

        host().tick(80);
        List<Entity> laser = entities("pu_dragon:laser_guidance");
        assertEquals(1, laser.size());
        // The summon at ~60 from x 0.5 puts the target at 60.5, so the laser locks on the target's
        // position.
        assertEquals(60.5, ((LaserGuidanceEntity) laser.get(0)).getLockX(), 1e-4);
        host().tick(40);
        assertFalse(entities("pu_dragon:laser_beam").isEmpty());
        // 40 ticks after the laser appears, its beam has killed the target while the caster stays
        // at full health.
        assertTrue(target.isDeadOrDying());
        assertEquals(20, player().getHealth());
        // Air at both y 40 and y 0 shows the shaft runs far down under the target.
        assertTrue(is(60, 40, 0, Blocks.AIR) && is(60, 0, 0, Blocks.AIR), "the shaft");
        assertTrue(is(0, 40, 0, Blocks.STONE), "ground under the caster");
    }
}
