package by.TeldeNex.pud.skill;

import static by.TeldeNex.pud.TestGame.ability;
import static by.TeldeNex.pud.TestGame.entities;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.is;
import static by.TeldeNex.pud.TestGame.join;
import static by.TeldeNex.pud.TestGame.near;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.standAt;
import static by.TeldeNex.pud.TestGame.summon;
import static by.TeldeNex.pud.TestGame.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.entity.MagicCircleEntity;
import by.TeldeNex.pud.registry.ModBlocks;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Skills that run while Dragon Survival's cast of them is held (SkillChargeHandler polls MagicData), and fusion's easter egg. */
class ChargedSkillsTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("radiation_breath:1", "white_breath:1", "quantum_leap:1", "fusion:1")
            .ticks(2).pastEntrance();

    @Test
    void radiationBreathHurtsAndIgnitesWhatIsInFrontAndErodesTheGroundItReaches() {
        // Each test stands 100 blocks from the others, so breath, craters and circles don't reach
        // another test's area.
        standAt(0.5, 0.5);
        player().setXRot(30); // breathing at the ground a few blocks ahead
        // One zombie 6 blocks ahead and one 6 behind, to show the breath reaches only forward.
        LivingEntity front = summon("minecraft:zombie", "~ ~ ~6"), behind = summon("minecraft:zombie", "~ ~ ~-6");
        host().cast("radiation_breath", 80);
        assertTrue(front.getHealth() < 20 && front.getRemainingFireTicks() > 0, "health " + front.getHealth());
        assertEquals(20, behind.getHealth());
        assertEquals(0, behind.getRemainingFireTicks());
        // 4 erosion per tick, 300 turns grass into radiation dirt: the block the line enters at y 63 (z 4)
        assertTrue(is(0, 63, 4, ModBlocks.RADIATION_DIRT.get()));
        // The mirrored block behind stays grass.
        assertTrue(is(0, 63, -4, Blocks.GRASS_BLOCK));
    }

    @Test
    void whiteBreathBurnsGlowsIrradiatesClearsTheBlocksInItsWayAndDrawsItsBeam() {
        standAt(100.5, 0.5);
        // Stone at head height 5 blocks ahead, in the beam's path; it must be air afterwards.
        host().command("/setblock ~ ~1 ~5 minecraft:stone");
        LivingEntity target = summon("minecraft:zombie", "~ ~ ~12");
        host().cast("white_breath", 13);
        assertTrue(target.hasEffect(MobEffects.GLOWING) && target.hasEffect(ModEffects.radiationHolder()));
        // 12 x falloff(12 of 36 blocks) plus 20% of max health as true damage
        assertTrue(target.getHealth() < 20 - 12 * (1 - 12.0f / 36 * 0.6f) && target.getRemainingFireTicks() > 0, "health " + target.getHealth());
        assertTrue(is(100, 65, 5, Blocks.AIR));
        assertTrue(!entities("pu_dragon:laser_beam").isEmpty());
    }

    @Test
    void aChargingCastShowsItsCircleAndAQuantumLeapCutShortGoesNowhere() {
        standAt(200.5, 0.5);
        MagicData magic = host().selectAbility("quantum_leap"); // the key held as host().cast holds it, to look before letting go
        magic.beginCasting(player());
        // Halfway through quantum leap's 8 cast ticks.
        host().tick(4);
        List<Entity> circles = near("pu_dragon:magic_circle", 2);
        assertEquals(1, circles.size());
        MagicCircleEntity circle = (MagicCircleEntity) circles.get(0);
        // 2.5 x 1.8 x (0.7 + 0.1125) = 3.65625.
        assertEquals(2.5f * 1.8f * (0.7f + 0.3f * 3 / 8), circle.getRadius(), 1e-4); // quantum leap's radius 3 of its 8 cast ticks in
        assertEquals(5, circle.getPatternType());
        magic.stopCasting(player());
        host().tick(1); // released after 4 of the 8 ticks
        assertTrue(circle.isRemoved());
        // A leap released early leaves the player where it stood.
        assertEquals(0.5, player().getZ(), 1e-9);
    }

    @Test
    void aFullQuantumLeapGoesThroughTheWallAhead() {
        standAt(300.5, 0.5);
        // A wall of two stones at z 3 (feet and head) and one at head height at z 4.
        host().command("/setblock ~ ~ ~3 minecraft:stone");
        host().command("/setblock ~ ~1 ~3 minecraft:stone");
        host().command("/setblock ~ ~1 ~4 minecraft:stone");
        host().cast("quantum_leap", 10);
        host().tick(1);
        // two blocks pierced at level 1 (not two samples in the first): 0.6 past the second
        assertEquals(300.5, player().getX(), 1e-9);
        // The player lands past the wall, between z 5 and 6, on the same x.
        assertTrue(player().getZ() > 5 && player().getZ() < 6, "z " + player().getZ());
    }

    @Test
    void fusionReleaseThrowsBackAndHurtsWhatIsAround() {
        standAt(400.5, 0.5);
        tickUntil(200, () -> ability("fusion").cooldown() == 0); // the other fusion test's cast
        // 3 blocks east, so the throw shows as positive x motion.
        LivingEntity near = summon("minecraft:zombie", "~3 ~ ~");
        host().cast("fusion", 14);
        host().tick(1);
        assertTrue(near.getDeltaMovement().x > 0.1 && near.getDeltaMovement().y > 0, "motion " + near.getDeltaMovement());
        assertTrue(near.getHealth() < 20);
    }

    @Test
    void aFusionCastAlsoLendsTheCasterAnAbilityOfTheNearestOtherDragonForAWhile() {
        standAt(500.5, 0.5);
        tickUntil(200, () -> ability("fusion").cooldown() == 0); // the other fusion test's cast
        ServerPlayer other = join("Other", 503.5, 0.5, GameType.SURVIVAL);
        // a dragon of a species with one active ability (white breath, whose action only shows its visuals)
        DragonStateProvider.getData(other).setSpecies(other, Holder.direct(new DragonSpecies(List.of(ability("white_breath").ability()))));
        host().cast("fusion", 13);
        // A lent ability is stored as a persistent-data level key named after that ability.
        assertEquals(List.of("pu_dragon_ability_level_white_breath"), lentLevels(), "the other dragon's ability at its top level");
        assertEquals(5, player().getPersistentData().getIntOr("pu_dragon_ability_level_white_breath", 0));
        // After 100 ticks the lent level key is gone.
        host().tick(100);
        assertTrue(lentLevels().isEmpty());
    }

    /**
     * The persistent-data keys that hold ability levels; after a fusion cast these are the lent
     * ones.
     */
    private static List<String> lentLevels() {
        List<String> keys = new ArrayList<>(player().getPersistentData().keySet());
        keys.removeIf(k -> !k.startsWith("pu_dragon_ability_level_"));
        return keys;
    }
}
