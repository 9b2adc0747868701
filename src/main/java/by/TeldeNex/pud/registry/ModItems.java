/*
 * Registers the mod's items under the pu_dragon namespace, each field being a supplier that yields
 * its item only after registration has run. Every factory receives the Item.Properties given by
 * the register and adjusts it (stack size, rarity, food, consume effects or a block link) before
 * building the item. Foods use the two-argument food overload so their Consumable carries status
 * effects. Ingots and resources instead pass plain FoodProperties to the RadiationEdibleItem
 * constructor. Block items read ModBlocks suppliers inside their factories, so those blocks must
 * already be registered when items are built.
 */
package by.TeldeNex.pud.registry;

import by.TeldeNex.pud.item.PuDragonGuideBookItem;
import by.TeldeNex.pud.item.RadiationChunkCompassItem;
import by.TeldeNex.pud.item.RadiationEdibleItem;
import by.TeldeNex.pud.item.RadiationFoodItem;
import by.TeldeNex.pud.item.RadiationMeterItem;

import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    /**
     * Each factory lambda runs once, when the register fires during registration, not when its
     * field is initialised.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("pu_dragon");

    // ========================================================================
    // ИНСТРУМЕНТЫ
    // ========================================================================

    public static final Supplier<Item> RADIATION_METER = ITEMS.registerItem("radiation_meter",
            (props) -> new RadiationMeterItem(props.stacksTo(1).rarity(Rarity.RARE)));

    // ========================================================================
    // ЕДА
    // ========================================================================

    public static final Supplier<Item> GLOWING_CARROT = ITEMS.registerItem("glowing_carrot",
            (props) -> new RadiationFoodItem(props
                    .food(new FoodProperties.Builder()
                                    .nutrition(4)
                                    .saturationModifier(4.0f)
                                    .build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.GLOWING, 200, 0), 1.0f))
                                    .build())
                    .rarity(Rarity.UNCOMMON)));

    public static final Supplier<Item> RADIATION_APPLE = ITEMS.registerItem("radiation_apple",
            (props) -> new RadiationFoodItem(props
                    .food(new FoodProperties.Builder()
                                    .nutrition(8)
                                    .saturationModifier(8.0f)
                                    .build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.RESISTANCE, 600, 0), 1.0f))
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1.0f))
                                    .build())
                    .rarity(Rarity.RARE)));

    public static final Supplier<Item> PLUTONIUM_STEW = ITEMS.registerItem("plutonium_stew",
            (props) -> new RadiationFoodItem(props
                    .stacksTo(1)
                    .food(new FoodProperties.Builder()
                                    .nutrition(15)
                                    .saturationModifier(15.0f)
                                    .build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.RESISTANCE, 1200, 1), 1.0f))
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.REGENERATION, 400, 2), 1.0f))
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0), 1.0f))
                                    .build())
                    .rarity(Rarity.EPIC)));

    public static final Supplier<Item> URANIUM_COOKIE = ITEMS.registerItem("uranium_cookie",
            (props) -> new RadiationFoodItem(props
                    .food(new FoodProperties.Builder()
                                    .nutrition(2).saturationModifier(6.0f).build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.HASTE, 600, 0), 1.0f))
                                    .build())
                    .rarity(Rarity.COMMON)));

    public static final Supplier<Item> RADIATION_ESSENCE = ITEMS.registerItem("radiation_essence",
            (props) -> new RadiationFoodItem(props
                    .food(new FoodProperties.Builder()
                                    .nutrition(6).saturationModifier(12.0f).build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.STRENGTH, 600, 0), 1.0f))
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.SPEED, 600, 0), 1.0f))
                                    .build())
                    .rarity(Rarity.UNCOMMON)));

    /**
     * The 0.5f chance is rolled on each eat, so Glowing appears about half the time. The 3
     * nutrition and 3 × 2.0 × 2 = 12 saturation are always granted.
     */
    public static final Supplier<Item> RADIATION_BERRY = ITEMS.registerItem("radiation_berry",
            (props) -> new RadiationFoodItem(props
                    .food(
                            new FoodProperties.Builder()
                                    .nutrition(3)
                                    .saturationModifier(2.0f)
                                    .build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.GLOWING, 200, 0), 0.5f))
                                    .build()
                    )
                    .rarity(Rarity.UNCOMMON))
    );

    public static final Supplier<Item> RADIATION_MUSHROOM = ITEMS.registerItem("radiation_mushroom",
            (props) -> new RadiationFoodItem(props
                    .food(new FoodProperties.Builder()
                                    .nutrition(5).saturationModifier(4.0f).build(),
                            Consumable.builder()
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                                            new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0), 1.0f))
                                    .build())
                    .rarity(Rarity.RARE)));

    // ========================================================================
    // ИНГОТЫ
    // ========================================================================

    public static final Supplier<Item> URANIUM_INGOT = ITEMS.registerItem("uranium_ingot",
            (props) -> new RadiationEdibleItem(
                    props.rarity(Rarity.UNCOMMON),
                    new FoodProperties.Builder().nutrition(4).saturationModifier(6.0f).build()));

    /**
     * Unlike the food section, no Consumable is set on the properties here. The FoodProperties
     * goes to the RadiationEdibleItem constructor as a separate argument, and that class decides
     * how it is used. This stack also serves as the creative tab icon.
     */
    public static final Supplier<Item> PLUTONIUM_CRYSTAL = ITEMS.registerItem("plutonium_crystal",
            (props) -> new RadiationEdibleItem(
                    props.rarity(Rarity.RARE),
                    new FoodProperties.Builder().nutrition(6).saturationModifier(10.0f).build()));

    // ========================================================================
    // РЕСУРСЫ
    // ========================================================================

    public static final Supplier<Item> RAW_URANIUM = ITEMS.registerItem("raw_uranium",
            (props) -> new RadiationEdibleItem(
                    props.rarity(Rarity.COMMON),
                    new FoodProperties.Builder().nutrition(3).saturationModifier(4.0f).build()));

    /**
     * The properties carry only rarity, so the stack size stays at the default.
     */
    public static final Supplier<Item> RADIATION_SHARD = ITEMS.registerItem("radiation_shard",
            (props) -> new RadiationEdibleItem(
                    props.rarity(Rarity.UNCOMMON),
                    new FoodProperties.Builder().nutrition(3).saturationModifier(5.0f).build()));

    public static final Supplier<Item> RADIATION_INGOT = ITEMS.registerItem("radiation_ingot",
            (props) -> new RadiationEdibleItem(
                    props.rarity(Rarity.UNCOMMON),
                    new FoodProperties.Builder().nutrition(5).saturationModifier(8.0f).build()));

    // ========================================================================
    // ОСОБЫЕ ПРЕДМЕТЫ
    // ========================================================================

    public static final Supplier<Item> RADIATION_ACTIVATOR = ITEMS.registerItem("radiation_activator",
            (props) -> new Item(props.rarity(Rarity.UNCOMMON)));

    // ========================================================================
    // ПРЕДМЕТЫ-БЛОКИ
    // ========================================================================

    public static final Supplier<Item> URANIUM_ORE_ITEM = ITEMS.registerItem("uranium_ore",
            (props) -> new BlockItem(ModBlocks.URANIUM_ORE.get(), props.useBlockDescriptionPrefix()));

    /**
     * ModBlocks.DEEPSLATE_URANIUM_ORE.get() is evaluated inside the factory, relying on blocks
     * being registered before items. Reading it during field initialisation would fail because the
     * holder is not yet bound. useBlockDescriptionPrefix makes the item take its name from the
     * block's translation key.
     */
    public static final Supplier<Item> DEEPSLATE_URANIUM_ORE_ITEM = ITEMS.registerItem("deepslate_uranium_ore",
            (props) -> new BlockItem(ModBlocks.DEEPSLATE_URANIUM_ORE.get(), props.useBlockDescriptionPrefix()));

    /**
     * Same deferred block lookup as above.
     */
    public static final Supplier<Item> RADIATION_ORE_ITEM = ITEMS.registerItem("radiation_ore",
            (props) -> new BlockItem(ModBlocks.RADIATION_ORE.get(), props.useBlockDescriptionPrefix()));

    public static final Supplier<Item> RADIATION_DIRT_ITEM = ITEMS.registerItem("radiation_dirt",
            (props) -> new BlockItem(ModBlocks.RADIATION_DIRT.get(), props.useBlockDescriptionPrefix()));

    /**
     * stacksTo(64) sets the limit explicitly, matching the usual stack size for blocks.
     */
    public static final Supplier<Item> RADIATION_MONITOR_ITEM = ITEMS.registerItem("radiation_monitor",
            (props) -> new BlockItem(ModBlocks.RADIATION_MONITOR.get(),
                    props.useBlockDescriptionPrefix().stacksTo(64)));

    /**
     * Limited to one per stack, like the meter, stew and guide book.
     */
    public static final Supplier<Item> RADIATION_CHUNK_COMPASS = ITEMS.registerItem("radiation_chunk_compass",
            (props) -> new RadiationChunkCompassItem(props.stacksTo(1)));

    // ========================================================================
    // КНИГА ГИДА
    // ========================================================================

    public static final Supplier<Item> GUIDE_BOOK = ITEMS.registerItem("guide_book",
            (props) -> new PuDragonGuideBookItem(props.stacksTo(1)));

}
