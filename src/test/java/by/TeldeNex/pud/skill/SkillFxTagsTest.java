/*
 * Adds the visual-only cast tags to the host by command. It checks the entities they spawn, how
 * long those entities live, and the particle calls they cause on the server level and the client.
 * The game here is built with no ability argument, so only the tags and effects given by command
 * act.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.near;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.standAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.network.EffectVisibilityManager;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The cast tags that only show their visuals, and those visuals' own lives. */
class SkillFxTagsTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2).pastEntrance();

    @Test
    void theShieldFollowsItsOwnerAndLastsTenTicksLongerThanAbsorption() {
        standAt(0.5, 0.5);
        // 2 seconds of absorption is 40 ticks.
        host().command("/effect give @s minecraft:absorption 2");
        host().command("/tag @s add pu_dragon_shield_fx");
        host().tick(1);
        List<Entity> shield = near("pu_dragon:shield", 2);
        assertEquals(1, shield.size());
        // The host moves 6 blocks; one tick later the shield's x must equal the host's.
        standAt(6.5, 0.5);
        host().tick(1);
        assertEquals(6.5, shield.get(0).getX(), 1e-9);
        // At 59 ticks after the tag the shield still stands; two ticks more, at 61, it is gone.
        host().tick(57);
        assertFalse(shield.get(0).isRemoved());
        host().tick(2); // max(60, 39 ticks of absorption left + 10)
        assertTrue(shield.get(0).isRemoved());
    }

    @Test
    void theOtherCastTagsSpawnEmittersAurasAndRingsThatGoAtTheEndOfTheirLives() {
        standAt(200.5, 0.5);
        // Four tags at once; each of the three entity kinds below needs at least 3 within 3
        // blocks.
        for (String tag : List.of("heal_fx", "overload_fx", "quantum_fx", "white_breath_fx"))
            host().command("/tag @s add pu_dragon_" + tag);
        host().tick(1);
        for (String type : List.of("skill_emitter", "aura", "shockwave"))
            assertTrue(near("pu_dragon:" + type, 3).size() >= 3, type);
        // 120 ticks later, none of the three kinds is left near the host.
        host().tick(120);
        for (String type : List.of("skill_emitter", "aura", "shockwave"))
            assertTrue(near("pu_dragon:" + type, 3).isEmpty(), type);
    }

    @Test
    void theBreathTagAlsoSendsItsParticlesAlongTheLook() {
        standAt(400.5, 0.5);
        host().tick(20);
        // The baseline is read after 20 ticks, so the difference covers only the one tick after
        // the tag, which must bring at least 19 particle calls.
        int before = TestGame.level().particleCalls;
        host().command("/tag @s add pu_dragon_breath_fx");
        host().tick(1);
        assertTrue(TestGame.level().particleCalls - before >= 19, "particle calls: " + (TestGame.level().particleCalls - before));
    }

    @Test
    void effectsHiddenFromOthersStillShowOnTheCastersClient() {
        EffectVisibilityManager.setVisible(player(), false); // what "Show my effects to others" off sends
        // The count is read from the client's level, not the server's.
        Level client = host().minecraft().level;
        int before = client.particleCalls;
        host().command("/effect give @s pu_dragon:overload 5"); // its activation's particle trigger
        host().tick(1);
        assertTrue(client.particleCalls > before);
        host().command("/effect clear @s pu_dragon:overload");
        // Visibility is set back for the shared game's later tests.
        EffectVisibilityManager.setVisible(player(), true);
    }
}
