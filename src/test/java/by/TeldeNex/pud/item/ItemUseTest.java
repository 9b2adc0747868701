/*
 * Drives each mod item the way a player would. hold empties the inventory, gives the item with
 * /pud give and presses the hotbar key of its slot; then a use or an entity interaction follows,
 * and the lines drained from host().output() are compared with exact text. Chunk radiation around
 * spawn is cleared before each test. The player's radiation is reset through a switch to human,
 * because a dragon's radiation cannot be lowered. Food and resource tests loop over tables of item
 * values and check effects derived from each value, for a dragon and for a human. Mob drops and
 * the creative tab's order are covered as well.
 */
package by.TeldeNex.pud.item;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.setPlutoniumDragon;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModCreativeTab;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The items' uses from the start: /pud give, the hotbar key, then use (or use on an entity), as a player would (the guide book
 *  is PanelScreensTest's). */
class ItemUseTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    /** No chunk radiation around spawn (a test's own, or natural radiation chunks). */
    @BeforeEach
    void cleanChunks() {
        RadiationWorldData data = RadiationWorldData.get(level());
        // Chunks -8 to 8 on both axes, 17 by 17 or 289 keys, are cleared.
        for (int cx = -8; cx <= 8; cx++) for (int cz = -8; cz <= 8; cz++) data.removeChunkRadiationByKey(RadiationChunkHandler.getChunkKey(cx, cz));
        host().tick(10); // past the 10-tick block-scan cache
    }

    /** An emptied inventory, /pud give, then the hotbar key of the slot the item went to. */
    private static void hold(String item) {
        Inventory inv = player().getInventory();
        // Emptying every slot ensures the given item lands in the hotbar, where the loop below can
        // find it.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) inv.setItem(i, ItemStack.EMPTY);
        host().command("/pud give @s pu_dragon:" + item);
        for (int i = 0; i < 9; i++)
            if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).getPath().equals(item)) { host().selectSlot(i + 1); return; }
        fail(item + " was not given");
    }

    private static List<String> use() {
        host().use();
        return host().output();
    }

    /** A dragon's radiation cannot be lowered, so it is reset as a human (Dragon Survival's species change) and the species restored. */
    private static void resetRadiation(boolean dragon) {
        // Radiation is reset as a human; the dragon species is restored only when the test needs a
        // dragon afterwards.
        setPlutoniumDragon(false);
        host().command("/pud radiation reset Dev");
        if (dragon) setPlutoniumDragon(true);
    }

    @Test
    void meterReadsSelfAreaAndTheSelectedTarget() {
        // The player stays human here so the radiation set to 30 below is not raised by dragon
        // passives.
        resetRadiation(false);
        hold("radiation_meter");
        RadiationWorldData.get(level()).setChunkRadiation(player().blockPosition(), 50);
        // Ten ticks pass so the block scan sees the new chunk radiation instead of a cached value.
        host().tick(10);
        host().command("/pud radiation set Dev 30");
        LivingEntity zombie = summon("minecraft:zombie", "~2 ~ ~");
        // Drained so the interaction's output is read on its own.
        host().output();
        assertEquals(InteractionResult.SUCCESS, host().interact(zombie));
        assertEquals(List.of("[overlay] Radiation meter target: entity.minecraft.zombie"), host().output());
        // Area is the strongest of chunk, block scan and inventory scan; the block scan counts chunk radiation x 0.05 x 100.
        assertEquals(List.of("[overlay] entity.minecraft.zombie: 0 (Safe) | You: 30 | Area: 250 (Lethal)"), use());
        // A second use within the cooldown produces no output at all.
        assertEquals(List.of(), use(), "12-tick cooldown");
        // Interacting with the already selected target clears it.
        host().interact(zombie);
        assertEquals(List.of("[overlay] Radiation meter target cleared"), host().output());
        host().interact(zombie);
        // The zombie is selected again and then removed, so the next use reports a target that is
        // gone.
        zombie.discard();
        // Twelve ticks clear the meter's cooldown before the next use.
        host().tick(12);
        host().output();
        // Self radiation is read from the game because exposure may have changed it from 30.
        int self = RadiationManager.getRadiationLevel(player());
        assertEquals(List.of("[overlay] Radiation meter target is gone", "[overlay] You: " + self + " | Area: 250 (Lethal)"), use());
        resetRadiation(true);
    }

    @Test
    void compassFindsTheNearestSampledRadiationChunk() {
        hold("radiation_chunk_compass");
        RadiationWorldData data = RadiationWorldData.get(level());
        // Used before any chunk is set, the compass finds nothing.
        assertEquals(List.of("No radiation chunk nearby"), use());
        // Forty ticks clear the compass cooldown.
        host().tick(40);
        data.setChunkRadiation(new BlockPos(16, 64, 0), 90); // chunk 1,0: odd offsets are not sampled
        data.setChunkRadiation(new BlockPos(40, 64, -24), 40); // chunk 2,-2
        data.setChunkRadiation(new BlockPos(-100, 64, 100), 60); // chunk -7,6: farther
        host().output();
        // Chunk 1,0 is skipped by sampling and chunk -7,6 is farther, so the weaker chunk 2,-2
        // wins.
        assertEquals(List.of("Radiation chunk to the east, 32 blocks away (radiation 40) at X 40, Z -24"), use());
        assertEquals(InteractionResult.PASS, host().use(), "40-tick cooldown");
    }

    /** Radioactive food: value -> what eating it does. */
    private static final Map<String, Integer> FOOD = Map.of("glowing_carrot", 1, "radiation_apple", 7, "plutonium_stew", 15, "uranium_cookie", 1,
            "radiation_essence", 6, "radiation_berry", 1, "radiation_mushroom", 2);

    /** Hungry, then the food held and eaten (a plutonium dragon refuses the hunger effect, so the food level is set). */
    private static List<String> eat(String food) {
        // A food level of 10 leaves room to eat.
        player().getFoodData().setFoodLevel(10);
        hold(food);
        host().output();
        assertEquals(InteractionResult.CONSUME, host().use());
        // The held stack is empty after one use, so the single item was eaten.
        assertTrue(player().getInventory().getSelectedItem().isEmpty(), food + " eaten");
        return host().output();
    }

    /** At least the food's gain (from 0); holding a radioactive item while eating adds some more. */
    private static void assertRadiation(int gain, String food) {
        int level = RadiationManager.getRadiationLevel(player());
        assertTrue(level >= gain, food + ": " + level + " for a gain of " + gain);
    }

    @Test
    void radioactiveFoodEnergisesAPlutoniumDragon() {
        FOOD.forEach((food, value) -> {
            resetRadiation(true);
            List<String> out = eat(food);
            // Gain is half the value plus one: stew at 15 gives 8, a carrot at 1 gives 1.
            int gain = value / 2 + 1;
            assertTrue(out.contains("[overlay] +" + gain + " radiation energy"), food + ": " + out);
            assertRadiation(gain, food);
            MobEffectInstance resistance = player().getEffect(MobEffects.RESISTANCE);
            // Resistance amplifier is min(value / 6, 3) - 1, floored at 0: stew gives 1, the apple
            // gives 0, and a carrot still gets resistance at 0.
            assertTrue(resistance != null && resistance.getAmplifier() == Math.max(0, Math.min(value / 6, 3) - 1), food + ": " + resistance);
            // Only stew, at 15, reaches the 12 needed for absorption.
            assertEquals(value >= 12, player().hasEffect(MobEffects.ABSORPTION), food);
            // Clearing effects keeps one food's results from leaking into the next.
            player().removeAllEffects();
        });
    }

    @Test
    void radioactiveFoodSickensAHuman() {
        setPlutoniumDragon(false);
        try {
            FOOD.forEach((food, value) -> {
                resetRadiation(false);
                // Strength is given first so its removal shows that eating strips buffs.
                host().command("/effect give @s minecraft:strength 60");
                List<String> out = eat(food);
                assertTrue(out.contains("[overlay] Radioactive food! Radiation: " + value), food + ": " + out);
                // A human gains at least twice the value: 30 from stew, 14 from the apple.
                assertRadiation(2 * value, food);
                assertFalse(player().hasEffect(MobEffects.STRENGTH), food + " strips buffs");
                MobEffectInstance rad = player().getEffect(ModEffects.radiationHolder());
                // The radiation effect's amplifier is min(value / 4, 3): 3 for stew, 1 for the
                // apple, 0 for a carrot.
                assertTrue(rad != null && rad.getAmplifier() == Math.min(value / 4, 3), food + ": " + rad);
                // Nausea needs a value of 5 or more (apple, essence, stew); hunger needs 10 or
                // more (stew alone).
                assertEquals(value >= 5, player().hasEffect(MobEffects.NAUSEA), food);
                assertEquals(value >= 10, player().hasEffect(MobEffects.HUNGER), food);
                player().removeAllEffects();
            });
        } finally {
            // The species is restored in finally so a failed food check cannot leave later tests
            // with a human.
            setPlutoniumDragon(true);
        }
    }

    @Test
    void radioactiveResourcesEnergiseADragonAndSickenAHuman() {
        Map<String, Integer> resources = Map.of("raw_uranium", 2, "radiation_shard", 4, "uranium_ingot", 5, "radiation_ingot", 10, "plutonium_crystal", 18);
        resources.forEach((item, value) -> {
            resetRadiation(true);
            // A dragon gains exactly the resource's value as energy: +18 for the crystal, which
            // alone reaches the 12 for absorption.
            assertTrue(eat(item).contains("[overlay] +" + value + " radiation energy"), item);
            assertRadiation(value, item);
            assertEquals(value >= 12, player().hasEffect(MobEffects.ABSORPTION), item);
            player().removeAllEffects();
        });
        setPlutoniumDragon(false);
        try {
            resources.forEach((item, value) -> {
                resetRadiation(false);
                eat(item);
                // A human gains at least a quarter of the value, but at least 1: raw uranium gives
                // 1, the crystal 4.
                assertRadiation(Math.max(1, value / 4), item);
                MobEffectInstance weakness = player().getEffect(MobEffects.WEAKNESS);
                // Weakness amplifier is min(value / 4, 3): 3 for the crystal, 2 for the radiation
                // ingot, 0 for raw uranium.
                assertTrue(weakness != null && weakness.getAmplifier() == Math.min(value / 4, 3) && player().hasEffect(MobEffects.HUNGER), item);
                player().removeAllEffects();
            });
        } finally {
            setPlutoniumDragon(true);
        }
    }

    @Test
    void monstersKilledByADragonSometimesDropAModItem() {
        List<LivingEntity> zombies = new ArrayList<>();
        // Twenty zombies stand in a row from 4 to 23 blocks along X, 4 along Z.
        for (int i = 0; i < 20; i++) zombies.add(summon("minecraft:zombie", "~" + (4 + i) + " ~ ~4"));
        // At most 20 rounds of hits, stopping early once every zombie is dead.
        for (int round = 0; round < 20 && zombies.stream().anyMatch(LivingEntity::isAlive); round++) {
            for (LivingEntity z : zombies) if (z.isAlive()) player().attack(z);
            host().tick(11); // past the hurt cooldown
        }
        int drops = 0;
        // The box spans the zombie row, so it holds the drops of all 20 kills.
        for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, new AABB(0, 60, 0, 30, 70, 10))) {
            // Every item entity found must come from the mod's namespace.
            assertEquals("pu_dragon", BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getNamespace());
            drops++;
            // Drops are discarded so they do not remain for later tests.
            e.discard();
        }
        // With a 35% chance per kill, the count must be neither zero nor one drop for every kill.
        assertTrue(drops > 0 && drops < 20, drops + " drops from 20 kills (35% each)");
    }

    @Test
    void creativeTabListsEveryItemThenTheEnchantedBooks() {
        List<ItemStack> items = ModCreativeTab.PU_DRAGON_TAB.get().getDisplayItems();
        // The tab holds every registered mod item plus 7 enchanted books.
        assertEquals(BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("pu_dragon")).count() + 7, items.size());
        List<String> books = new ArrayList<>();
        // The last 10 entries are the 7 books and then 3 items, so items.size() - 10 up to
        // items.size() - 3 picks the books.
        for (ItemStack book : items.subList(items.size() - 10, items.size() - 3)) // then the activator, the compass and the guide book
            book.get(DataComponents.STORED_ENCHANTMENTS).entrySet().forEach(e -> books.add(e.getKey().unwrapKey().get().identifier().getPath() + " " + e.getValue()));
        assertEquals(List.of("radiation_protection 1", "radiation_protection 2", "radiation_protection 3", "radiation_protection 4",
                "combat_suite 1", "combat_suite 2", "combat_suite 3"), books);
    }
}
