/*
 * Keeps a lookup table that maps item identifiers, namespace prefixes and item tags to a radiation
 * value, and uses it to let plutonium-dragon players eat listed items. A right-click on such an
 * item starts a use. The use-start hook supplies a 32-tick duration when the item has none. The
 * finish hook consumes one item, feeds the player and raises their radiation level with timed
 * effects. Every hook reads values through getFoodValue, so init must fill the table first; until
 * then the table is empty and every item is worth 0.
 */
package by.TeldeNex.pud.compat;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 通用联动辐射性食物：维护联动物品 ID 到辐射数值的映射。
 *  - 映射值 > 0 的物品可被钚龙玩家右键食用
 *  - 食用后恢复饥饿与饱和度，增加辐射等级并按数值发放增益
 *  - 支持精确 ID、命名空间内路径前缀（"前缀:*"）与物品标签（"#标签"）三种匹配方式
 *
 * <p>只用字符串 namespace:path 解析，不引用其他 mod 的类。
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class CompatRadioactiveFoodHandler {

    private CompatRadioactiveFoodHandler() {}

    /**
     * 联动辐射食物注册表：物品 ID（或前缀 / 标签模式）到辐射数值的映射。
     */
    private static final Map<String, Integer> COMPAT_FOOD_ITEMS = new ConcurrentHashMap<>();

    /**
     * Set before any registration runs, so a second call returns at once even if the first one
     * threw part-way through the table.
     */
    private static boolean initialized = false;

    /** 初始化联动食物表，幂等 */
    public static void init() {
        if (initialized) return;
        initialized = true;

        try {
            register("createnuclear", "raw_uranium", 3);
            register("createnuclear", "uranium_powder", 4);
            register("createnuclear", "yellowcake", 5);
            register("createnuclear", "enriched_yellowcake", 8);
            register("createnuclear", "uranium_rod", 12);
            register("createnuclear", "uranium_ore", 6);
            register("createnuclear", "deepslate_uranium_ore", 6);
            register("nuclear_radiation", "fallout_dust", 5);
            register("nuclear_radiation", "fallout_dust_block", 8);

            registerPrefix("nuclear_radiation", "uranium", 6);
            registerPrefix("nuclear_radiation", "plutonium", 10);
            registerTag("c", "fission_fuel", 14);

            register("mekanism", "raw_uranium", 4);
            register("mekanism", "yellow_cake_uranium", 6);
            register("mekanism", "ingot_uranium", 5);
            register("mekanism", "dust_uranium", 4);
            register("mekanism", "dirty_dust_uranium", 3);
            register("mekanism", "clump_uranium", 5);
            register("mekanism", "shard_uranium", 5);
            register("mekanism", "crystal_uranium", 6);
            register("mekanism", "nugget_uranium", 3);
            register("mekanism", "pellet_plutonium", 10);
            register("mekanism", "pellet_polonium", 14);
            register("mekanism", "reprocessed_fissile_fragment", 9);
            register("mekanism", "radioactive_waste_barrel", 14);
        } catch (Throwable e) {
        }

        Pu_Dragon.LOGGER.info("[联动物品可食用] 已注册 {} 种联动放射性食物",
                COMPAT_FOOD_ITEMS.size());
    }

    /**
     * Exact keys have the form namespace:path, the same text Identifier.toString() gives, so
     * lookup can find them with a single map get.
     */
    private static void register(String ns, String path, int value) {
        COMPAT_FOOD_ITEMS.put(ns + ":" + path, value);
    }

    private static void registerPrefix(String ns, String prefix, int value) {
        // The ":*" suffix is kept in the key so lookup can tell prefix entries apart from exact
        // ones; lookup strips the namespace and the last two characters to get the prefix.
        COMPAT_FOOD_ITEMS.put(ns + ":" + prefix + ":*", value);
    }

    /**
     * The leading '#' marks a tag entry; lookup strips it and parses the rest as the tag's
     * identifier.
     */
    private static void registerTag(String ns, String path, int value) {
        COMPAT_FOOD_ITEMS.put("#" + ns + ":" + path, value);
    }

    /**
     * 返回该物品的联动食物价值；非联动物品返回 0。
     */
    public static int getFoodValue(Item item) {
        // An empty table means init has not run, so every item is worth 0 without touching the
        // registry.
        if (item == null || COMPAT_FOOD_ITEMS.isEmpty()) return 0;

        try {
        Identifier key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (key == null) return 0;

            // An exact match wins over any pattern; only on a miss does the loop scan every entry.
            Integer exact = COMPAT_FOOD_ITEMS.get(key.toString());
            if (exact != null) return exact;

            Holder<Item> holder = net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item);
            // Map iteration order is not fixed, so if an item matches more than one tag or prefix
            // entry, which value comes back is not defined. Exact entries are passed over here
            // because they have neither the '#' nor the ':*' form.
            for (Map.Entry<String, Integer> entry : COMPAT_FOOD_ITEMS.entrySet()) {
                String path = entry.getKey();
                if (path.startsWith("#")) {
                    TagKey<Item> tag = TagKey.create(
                            Registries.ITEM,
                            Identifier.parse(path.substring(1)));
                    if (holder.is(tag)) return entry.getValue();
                } else if (path.startsWith(key.getNamespace() + ":") && path.endsWith(":*")) {
                    // Example: nuclear_radiation:uranium_ingot misses the exact lookup. Entry
                    // "nuclear_radiation:uranium:*" then gives prefix "uranium", after the
                    // namespace and colon are cut from the front and ":*" from the end. The path
                    // starts with that prefix, so 6 is returned.
                    String prefix = path.substring(key.getNamespace().length() + 1, path.length() - 2);
                    if (key.getPath().startsWith(prefix)) return entry.getValue();
                }
            }
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 是否是联动可食用物品 */
    public static boolean isCompatFood(Item item) {
        return getFoodValue(item) > 0;
    }

    /**
     * 右键物品：若钚龙玩家手持联动辐射食物，则开始使用（进食）并取消事件。
     */
    @SubscribeEvent
    public static void onItemRightClick(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        if (!PlutoniumDragonEvents.isPlutoniumDragon(serverPlayer)) return;

        ItemStack stack = event.getItemStack();
        if (stack == null || stack.isEmpty()) return;

        int value = getFoodValue(stack.getItem());
        if (value <= 0) return;

        // 方块物品需潜行才能食用，否则保留放置行为
        if (stack.getItem() instanceof net.minecraft.world.item.BlockItem && !serverPlayer.isCrouching()) {
            return;
        }

        // Starting a new use while one is running would restart the eating timer, so an ongoing
        // use is left alone.
        if (serverPlayer.isUsingItem()) return;

        serverPlayer.startUsingItem(event.getHand());
        // Cancelling with CONSUME keeps the item's own use behaviour from also running once this
        // use has begun.
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /**
     * A listed item that is no real food has no use duration, and a use of none never reaches its
     * finish; it gets the vanilla eating time of 32 ticks.
     */
    @SubscribeEvent
    public static void onItemUseStart(LivingEntityUseItemEvent.Start event) {
        // Only a duration of zero or less is replaced, so items with their own use time keep it.
        if (event.getDuration() <= 0 && event.getEntity() instanceof ServerPlayer serverPlayer
                && PlutoniumDragonEvents.isPlutoniumDragon(serverPlayer) && isCompatFood(event.getItem().getItem())) {
            event.setDuration(32);
        }
    }

    /**
     * 进食结算：消耗 1 个物品，恢复饥饿与饱和度，增加辐射等级并按数值发放增益。
     */
    @SubscribeEvent
    public static void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        if (!PlutoniumDragonEvents.isPlutoniumDragon(serverPlayer)) return;

        ItemStack stack = event.getItem();
        if (stack == null || stack.isEmpty()) return;

        // The value is read again from the table, so only listed items are settled here and other
        // foods finish without this handling.
        int value = getFoodValue(stack.getItem());
        if (value <= 0) return;

        // The event's result stack is what remains after the use, so one item is taken from it. If
        // that empties it, it is also removed from the inventory.
        ItemStack result = event.getResultStack();
        result.shrink(1);
        if (result.isEmpty()) serverPlayer.getInventory().removeItem(result);

        // Example: value 5 gives nutrition round(2.5)=3 and saturation 3.0; value 1 gives
        // nutrition 1 and the saturation floor of 1.0.
        int nutrition = Math.max(1, Math.round(value * 0.5f));
        float saturation = Math.max(1.0f, value * 0.6f);
        FoodData foodData = serverPlayer.getFoodData();
        foodData.eat(nutrition, saturation);

        serverPlayer.level().playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.7F, 1.0F);

        applyPlutoniumBuff(serverPlayer, value);
    }

    /** 钚龙进食增益：提升辐射等级（上限 100），并按数值发放抗性/伤害吸收/力量/再生效果。 */
    private static void applyPlutoniumBuff(ServerPlayer player, int value) {
        // The gain equals the value, at least 1, and the level is capped at 100. A level already
        // at 100 or above is left unchanged, though the message still reports the gain.
        int cur = by.TeldeNex.pud.radiation.RadiationManager.getRadiationLevel(player);
        int gain = Math.max(1, value);
        if (cur < 100) by.TeldeNex.pud.radiation.RadiationManager.setRadiationLevel(player, Math.min(100, cur + gain));

        // Duration is value×10 ticks clamped to 100..1200, and amp is value/6 capped at 3. Value 3
        // gives 100 ticks and amp 0; value 14 gives 140 ticks and amp 2.
        int duration = Math.min(Math.max(value * 10, 100), 1200);
        int amp = Math.min(value / 6, 3);

        // The Resistance level is amp-1 floored at 0: amp 0 and amp 1 both give level 0, and amp 2
        // gives level 1.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.RESISTANCE, duration, Math.max(0, amp - 1)));
        // Absorption needs amp 2, that is a value of 12 or more, and lasts twice the base
        // duration.
        if (amp >= 2) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.ABSORPTION, duration * 2, amp - 2));
        }
        // Strength needs amp 3, which only values of 18 or more reach.
        if (amp >= 3) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.STRENGTH, duration, amp - 3));
        }
        // For values 8 to 11 amp is 1, so Regeneration gets level 0; from 12 up it gets level 1
        // and never higher.
        if (value >= 8) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.REGENERATION, duration, Math.min(1, amp - 1)));
        }
        // The overlay text is a translation key with the gain as its argument.
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                "message.pud.compat.food.nutrient", gain));
    }
}
