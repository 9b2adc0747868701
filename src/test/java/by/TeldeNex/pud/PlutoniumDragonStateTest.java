/*
 * Checks what being a plutonium dragon does to the player in the running test game: the tag, the
 * guide book, the entrance cinematic, fire immunity, growth modifiers, flight, ramming mobs in
 * flight, and the radiation effect's damage. All tests share one game. The class setup records the
 * spawn point and whether the entrance started on the first dragon tick, because no later test can
 * see that tick again. Each test changes the player, and the reset after it restores species,
 * growth, game mode, position, motion, wings, effects and health, then drains the shown output so
 * the next test starts from the same state.
 */
package by.TeldeNex.pud;

import static by.TeldeNex.pud.TestGame.abilityLevel;
import static by.TeldeNex.pud.TestGame.clearMobs;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.setPlutoniumDragon;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.client.EntranceAnimationHandler;
import by.TeldeNex.pud.registry.ModItems;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Being a plutonium dragon and the radiation effect's tick, on the stand-in server. */
class PlutoniumDragonStateTest {
    /**
     * The ability is given without a level, which the game's parser reads as level 0.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon("night_vision");
    private static Vec3 spawn;
    private static boolean entrancePlayed;

    @BeforeAll
    static void firstTick() {
        // Read before any tick, so that reset can put players who were moved back where they
        // began.
        spawn = player().position();
        host().tick(1); // the first tick as a plutonium dragon
        // Sampled right after the first dragon tick, when the cinematic would have begun; the
        // first test asserts it.
        entrancePlayed = EntranceAnimationHandler.isActive(); // the client's cinematic, started by the server's payload
    }

    @AfterEach
    void reset() {
        clearMobs();
        // This also sets every ability back to level 0, undoing the night vision level that the
        // first test raises.
        setPlutoniumDragon(true);
        DragonStateProvider.getData(player()).setGrowth(player(), 0);
        player().setGameMode(GameType.SURVIVAL);
        player().setPos(spawn);
        player().setDeltaMovement(Vec3.ZERO);
        FlightData.getData(player()).areWingsSpread = false;
        // The tick lets the restored species and growth take effect before effects are cleared and
        // health is refilled, so those two steps come after it.
        host().tick(1);
        player().removeAllEffects();
        player().setHealth(player().getMaxHealth());
        // Drains the shown messages so that the next test's output holds only its own lines.
        host().output();
    }

    @Test
    void becomingAPlutoniumDragonTagsItGivesTheGuideOnceAndPlaysTheEntranceLeavingStripsItAll() {
        assertTrue(player().entityTags().contains("pu_dragon"));
        assertEquals(1, guideBooks());
        assertTrue(entrancePlayed);
        abilityLevel("night_vision", 1);
        // 100 fire ticks go to 0 in one tick for a dragon; after leaving, the same test shows one
        // tick taking 100 to 99.
        player().setRemainingFireTicks(100);
        host().tick(1);
        assertEquals(0, player().getRemainingFireTicks()); // fire immunity
        assertTrue(player().getEffect(MobEffects.NIGHT_VISION).isInfiniteDuration());
        assertNotNull(modifier(Attributes.ARMOR, "growth_armor"));

        setPlutoniumDragon(false);
        host().tick(1);
        assertFalse(player().entityTags().contains("pu_dragon"));
        assertNull(player().getEffect(MobEffects.NIGHT_VISION));
        // Any armor modifier in the mod's namespace would fail this, so every growth modifier must
        // be gone.
        assertTrue(player().getAttribute(Attributes.ARMOR).getModifiers().stream().noneMatch(m -> m.id().getNamespace().equals("pu_dragon")));
        player().setRemainingFireTicks(100);
        host().tick(1);
        assertEquals(99, player().getRemainingFireTicks());

        setPlutoniumDragon(true);
        host().tick(1);
        assertTrue(player().entityTags().contains("pu_dragon"));
        // Still one book after becoming a dragon again: the guide is given once, not on each
        // change.
        assertEquals(1, guideBooks());
    }

    @Test
    void growthStagesGiveTheirModifiersAndRaiseEverySkill() {
        DragonStateProvider.getData(player()).setGrowth(player(), 0.6); // stage 2 of 0-3 (thresholds 0.25, 0.5, 0.75)
        host().tick(1);
        // Exact amounts for stage 2.
        assertEquals(7.0, modifier(Attributes.ARMOR, "growth_armor").amount());
        assertEquals(0.22, modifier(Attributes.MOVEMENT_SPEED, "growth_speed").amount());
        assertEquals(1.2, modifier(Attributes.ENTITY_INTERACTION_RANGE, "growth_reach").amount());
        assertTrue(player().hasEffect(MobEffects.NIGHT_VISION)); // night vision at level 0 + stage 2

        // 0.1 is below the first threshold of 0.25, so stage 0: the armor modifier stays but with
        // amount 0, and night vision at level 0 plus stage 0 is gone.
        DragonStateProvider.getData(player()).setGrowth(player(), 0.1);
        host().tick(1);
        assertEquals(0.0, modifier(Attributes.ARMOR, "growth_armor").amount());
        assertFalse(player().hasEffect(MobEffects.NIGHT_VISION));
    }

    @Test
    void anAdultDragonGetsBackPartOfTheSaturationItsHealingSpends() {
        // Both runs start from the same food, saturation and health, so their saturation spent can
        // be compared directly; the adult must spend under 60% of the hatchling's.
        float hatchling = saturationSpentHealing(0.1), adult = saturationSpentHealing(0.9);
        assertTrue(hatchling >= 2f, "hatchling spent " + hatchling);
        assertTrue(adult < hatchling * 0.6f, "adult spent " + adult + ", hatchling " + hatchling);
    }

    @Test
    void aPlutoniumDragonIsGivenFlightWhichLeavingTakesUnlessNewbornFlightIsOnOrItIsCreative() {
        FlightData flight = FlightData.getData(player());
        // Cleared by hand; one tick must give the flight back.
        flight.hasFlight = false;
        host().tick(1);
        assertTrue(flight.hasFlight);

        // With newborn flight off, leaving the species has to take flight away; the finally block
        // turns it back on for the other tests in this shared game.
        host().command("/pud config flightEnabledNewborn false");
        try {
            // Set first, so the assertion shows that leaving in survival clears it.
            player().getAbilities().mayfly = true;
            setPlutoniumDragon(false);
            host().tick(1);
            assertFalse(flight.hasFlight);
            assertFalse(player().getAbilities().mayfly);

            setPlutoniumDragon(true);
            host().tick(1);
            assertTrue(flight.hasFlight);
            // In creative, leaving still takes the dragon's flight, but mayfly stays for the
            // creative mode.
            player().setGameMode(GameType.CREATIVE);
            setPlutoniumDragon(false);
            host().tick(1);
            assertFalse(flight.hasFlight);
            assertTrue(player().getAbilities().mayfly);
        } finally {
            host().command("/pud config flightEnabledNewborn true");
        }
    }

    @Test
    void newbornFlightIsForDragonsNotForAHuman() {
        // The reset turned newborn flight back on, yet a human gets no flight within two ticks.
        setPlutoniumDragon(false);
        FlightData.getData(player()).hasFlight = false;
        host().tick(2);
        assertFalse(FlightData.getData(player()).hasFlight);
    }

    @Test
    void aDragonFlyingFasterThanTheThresholdRamsTheMobsAroundIt() {
        // High above the flat ground, so the player stays airborne for the ten ticks.
        player().setPos(0.5, 100, 0.5); // in the air, wings spread
        FlightData.getData(player()).areWingsSpread = true;
        LivingEntity near = summon("minecraft:zombie", "~1.5 ~ ~"), far = summon("minecraft:zombie", "~8 ~ ~");
        player().setDeltaMovement(2, 0, 0); // 2 blocks a tick: threshold 1, damage (2 - 1) * 2 falling off to 0 at 3 blocks
        host().tick(10);
        // Worked case: the damage at the rammer is (2 - 1) * 2 = 2, and at 1.5 blocks it has
        // fallen halfway toward 0 at 3 blocks, so 2 * 0.5 = 1 and the health goes from 20 to 19.
        assertEquals(19f, near.getHealth(), 1e-4);
        // The near zombie is also set burning and pushed along +x, the direction of flight.
        assertTrue(near.getRemainingFireTicks() > 50 && near.getDeltaMovement().x > 0);
        // 8 blocks is past the 3-block reach, so it keeps its full 20.
        assertEquals(20f, far.getHealth());
    }

    @Test
    void radiationSicknessHurtsAMobOnceASecondButNotAPlayer() {
        LivingEntity zombie = summon("minecraft:zombie", "~3 ~ ~");
        // As a human the player has no dragon protection, so the full health below shows that the
        // effect itself spares players.
        setPlutoniumDragon(false);
        // Gives every entity, the player included, radiation at amplifier 1 for 10 seconds.
        host().command("/effect give @e pu_dragon:radiation 10 1");
        host().tick(20);
        assertEquals(18f, zombie.getHealth()); // 1 + amplifier
        assertEquals(player().getMaxHealth(), player().getHealth());
        host().tick(20);
        // A second second costs another 2, from 18 to 16.
        assertEquals(16f, zombie.getHealth());
    }

    /**
     * Spends saturation on natural healing at the given growth for 60 ticks, starting from full
     * food, 5 saturation and 6 health, and returns how much saturation was used.
     */
    private static float saturationSpentHealing(double growth) {
        DragonStateProvider.getData(player()).setGrowth(player(), growth);
        player().getFoodData().setFoodLevel(20);
        player().getFoodData().setSaturation(5f);
        player().setHealth(6f);
        host().tick(60);
        return 5f - player().getFoodData().getSaturationLevel();
    }

    /**
     * Adds up the stack sizes of every inventory slot holding the guide book, so a second book
     * stacked into the same slot would still be counted.
     */
    private static int guideBooks() {
        int n = 0;
        for (int i = 0; i < player().getInventory().getContainerSize(); i++)
            if (player().getInventory().getItem(i).is(ModItems.GUIDE_BOOK.get())) n += player().getInventory().getItem(i).getCount();
        return n;
    }

    private static AttributeModifier modifier(Holder<Attribute> attribute, String id) {
        // Looks the modifier up by its id in the mod's namespace; absent gives null.
        return player().getAttribute(attribute).getModifier(Pu_Dragon.res(id));
    }
}
