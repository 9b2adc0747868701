/*
 * Casts level 2 overload on the host dragon in the shared TestGame, then checks several things:
 * the resulting attribute values, the ally holder effect on a nearby joined player, the damage
 * returned to a zombie that hits the caster, and the end of overload on a fresh sneak press. The
 * second test toggles overload by command and checks that attack damage and movement speed fall
 * back to their bases of 1.0 and 0.1. Both tests run on one static game, so the first clears the
 * effect it gave before it returns.
 */
package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.effect.ModEffects;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Overload's buffs, its share to allies nearby and their buffs, its reflection of hits, and its end on sneak. */
class OverloadTest {
    /**
     * The level 2 set here is the level the expected bonuses and the ally amplifier in the first
     * test are worked out for.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("overload:2").ticks(2).pastEntrance();

    @Test
    void overloadBuffsSharesReflectsAndEndsOnSneak() {
        // Ally stands 3 blocks from the host, inside the 12-block share radius; Far stands 30
        // blocks away, outside it.
        ServerPlayer ally = join("Ally", 3.5, 0.5, GameType.SURVIVAL), far = join("Far", 30.5, 0.5, GameType.SURVIVAL);
        LivingEntity mob = summon("minecraft:zombie", "~ ~ ~2");
        host().cast("overload", 20); // 20 ticks to cast, then 30 s of overload
        // 21 ticks, so the 20-tick cast has completed before the checks.
        host().tick(21);
        ServerPlayer p = player();
        // Base 1.0 times 1.37 gives 1.37; with a 1e-9 tolerance, any further modifier on attack
        // damage fails the test.
        assertEquals(1.0 * (1 + 0.25 + 0.12), p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9); // level 2
        // Base speed 0.1 times 1.30 gives 0.13.
        assertEquals(0.1 * (1 + 0.20 + 0.10), p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(1, ally.getEffect(ModEffects.overloadAllyHolder()).getAmplifier()); // level - 1
        assertEquals(1.0 * (1 + 0.15 + 0.07), ally.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        // The modifiers are found by their own ids, so only their amounts are checked, not the
        // flight speed or ability damage totals.
        assertEquals(0.18, ally.getAttribute(DSAttributes.FLIGHT_SPEED).getModifier(Pu_Dragon.res("ovl_ally_flt")).amount(), 1e-9);
        assertEquals(0.20, ally.getAttribute(DSAttributes.DRAGON_ABILITY_DAMAGE).getModifier(Pu_Dragon.res("ovl_ally_ablt")).amount(), 1e-9);
        assertFalse(far.hasEffect(ModEffects.overloadAllyHolder())); // only within 12 blocks

        p.hurtServer(p.level(), p.level().damageSources().mobAttack(mob), 4); // the zombie's hit
        // 20 − 4 = 16: the hit reaches the caster unreduced.
        assertEquals(16, p.getHealth(), 1e-4);
        // 20 − 6 − 1.6 leaves the zombie at 12.4.
        assertEquals(20 - 20 * 0.3f - 4 * 0.4f, mob.getHealth(), 1e-4); // 30% of its max health, plus 40% of the hit

        host().key("sneak");
        host().tick(1);
        assertTrue(host().output().contains("[overlay] Overload cancelled"));
        assertFalse(p.hasEffect(ModEffects.overloadHolder()));
        assertEquals(1.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        p.setShiftKeyDown(true); // sneaking when it begins: only a new press cancels
        // With shift already held, the effect given by command must still be there 2 ticks later.
        host().command("/effect give @s pu_dragon:overload 30");
        host().tick(2);
        assertTrue(p.hasEffect(ModEffects.overloadHolder()));
        p.setShiftKeyDown(false);
        // Clearing the effect and ticking once leave the shared game without overload for the next
        // test.
        host().command("/effect clear @s pu_dragon:overload");
        host().tick(1);
    }

    @Test
    void overloadBonusesComeOffWhenToggledOff() {
        host().command("/pud toggle overload");
        host().tick(2);
        // Any value above the base of 1.0 shows the first toggle applied a bonus.
        assertTrue(player().getAttributeValue(Attributes.ATTACK_DAMAGE) > 1.0);
        host().command("/pud toggle overload");
        host().tick(2);
        assertEquals(1.0, player().getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        assertEquals(0.1, player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }
}
