/*
 * Gives the quantumized effect by command or through a completed cast. It checks the server
 * player's flags, the armor modifier, immunity to a hit, the client's highlight counts, and that
 * all of these are undone when the effect ends. Further tests check that a creative dragon keeps
 * mayfly and that a human gets neither the effect nor its flags. Tests that give the effect clear
 * it in a finally block or let it run out, since the game is shared.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.standAt;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.client.QuantumHighlightHandler;
import by.TeldeNex.pud.effect.ModEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A quantumized plutonium dragon passes through blocks, cannot be hurt, sees what is near, and lands when it ends;
 *  the effect comes with the end of a quantumization cast. */
class QuantumizationTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("quantumization:1").ticks(2).pastEntrance();

    @Test
    void aQuantumizedDragonPhasesIsUnhurtAndItsClientSeesTheHighlightsThenItLands() {
        standAt(0.5, 0.5);
        ServerPlayer p = player();
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~5");
        // One ore 3 blocks to the side and 4 down, for the ore count below.
        host().command("/setblock ~3 ~-4 ~ minecraft:diamond_ore");
        // 3 seconds is 60 ticks; 20 of them have passed at the checks.
        host().command("/effect give @s pu_dragon:quantumized 3");
        host().tick(20);
        assertTrue(p.noPhysics && p.isInvulnerable() && p.isInvisible() && p.getAbilities().flying);
        assertTrue(host().localPlayer().noPhysics); // the client's move phases too (EntityMoveNoPhysicsMixin)
        // The modifier takes exactly 20 off armor.
        assertEquals(-20, p.getAttribute(Attributes.ARMOR).getModifier(Pu_Dragon.res("quantum_armor_removal")).amount());
        // hurtServer returns false: the hit did not land.
        assertFalse(p.hurtServer(p.level(), p.level().damageSources().mobAttack(mob), 5));
        // One zombie and one ore in range give counts of 1 each.
        assertEquals(1, QuantumHighlightHandler.getEntityCount()); // the payload sent every 20 ticks reached the client
        assertEquals(1, QuantumHighlightHandler.getOreCount());

        // 20 + 45 = 65 ticks, past the effect's 60.
        host().tick(45);
        assertFalse(p.hasEffect(ModEffects.quantumizedHolder()));
        assertFalse(p.noPhysics || p.isInvulnerable() || p.getAbilities().mayfly);
        // The armor modifier is removed, not left at 0.
        assertEquals(null, p.getAttribute(Attributes.ARMOR).getModifier(Pu_Dragon.res("quantum_armor_removal")));
    }

    @Test
    void aQuantumizationCastGrantsTheEffectWhenItEnds() {
        host().cast("quantumization", 3);
        host().tick(1);
        try {
            // At level 1, 840 + 420 × 1 = 1260 ticks, within 2 for the tick that has passed.
            assertEquals(840 + 420 * 1, player().getEffect(ModEffects.quantumizedHolder()).getDuration(), 2);
        } finally {
            // Clearing in finally keeps the long effect off the shared player even when the
            // assertion fails.
            host().command("/effect clear @s pu_dragon:quantumized");
            host().tick(1);
        }
    }

    @Test
    void aCreativeDragonKeepsItsFlightWhenItEnds() {
        ServerPlayer p = player();
        p.setGameMode(GameType.CREATIVE);
        try {
            host().command("/effect clear @s pu_dragon:quantumized");
            // 1 second is 20 ticks; 25 ticks let it end.
            host().command("/effect give @s pu_dragon:quantumized 1");
            host().tick(25);
            assertFalse(p.hasEffect(ModEffects.quantumizedHolder()) || p.noPhysics);
            // In creative mayfly stays, unlike the survival case in the first test, where it goes.
            assertTrue(p.getAbilities().mayfly);
        } finally {
            // Survival is restored even when an assertion fails.
            p.setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void aHumanIsNotQuantumized() {
        ServerPlayer human = join("Human", 900.5, 0.5, GameType.SURVIVAL);
        // The effect is given by command to a survival human far from the host.
        host().command("/effect give Human pu_dragon:quantumized 3");
        host().tick(2);
        assertFalse(human.hasEffect(ModEffects.quantumizedHolder()) || human.noPhysics || human.isInvulnerable());
    }
}
