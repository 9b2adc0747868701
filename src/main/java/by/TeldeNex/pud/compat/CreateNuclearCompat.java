/*
 * Ties this mod's radiation system to the createnuclear namespace and acts only while a mod with
 * that id is loaded. It recognises that namespace's anti-radiation armour by registry path and
 * turns the number of worn pieces into a protection fraction. Once the server has started, it
 * registers seven of that namespace's radioactive items with the dragon events. It also lowers
 * magic damage taken by non-dragon players who carry that namespace's radiation effect. Every
 * entry point checks present() first and returns early when the mod is absent.
 */
package by.TeldeNex.pud.compat;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.radiation.RadiationEnchantHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Create:Nuclear（createnuclear）联动。
 *
 * <ul>
 *   <li><b>防护服</b>——识别 createnuclear 的防辐射防护服，按穿戴件数给出辐射防护比例。</li>
 *   <li><b>辐射物品</b>——服务器启动时把 createnuclear 的铀相关物品注册进本模组辐射系统。</li>
 *   <li><b>辐射伤害减免</b>——非钚龙玩家受到 createnuclear 辐射效果的魔法伤害时，
 *       按辐射防护与配置 createNuclearSuitReduction 减伤。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class CreateNuclearCompat {

    public static final String MODID = "createnuclear";

    private CreateNuclearCompat() {}

    /**
     * A null ModList is treated as the mod not being loaded.
     */
    public static boolean present() {
        return ModList.get() != null && ModList.get().isLoaded(MODID);
    }

    // ── 防护服 ─────────────────────────────────────────────────────────

    // 防护服的颜色前缀
    private static final String[] COLORS = {
            "black", "blue", "brown", "cyan", "gray", "green", "light_blue", "light_gray",
            "lime", "magenta", "orange", "pink", "purple", "red", "white", "yellow"
    };

    /** 防护服物品 ID 路径集合：{颜色}_anti_radiation_{部位}，靴子无颜色前缀。 */
    private static final Set<String> GEAR_IDS = buildGearIds();

    /**
     * This runs during class initialisation when GEAR_IDS is assigned, and it works only because
     * COLORS is declared above it, since static fields initialise in source order. It yields
     * 16×3+1 = 49 paths.
     */
    private static Set<String> buildGearIds() {
        Set<String> ids = new HashSet<>();
        for (String color : COLORS) {
            ids.add(color + "_anti_radiation_helmet");
            ids.add(color + "_anti_radiation_chestplate");
            ids.add(color + "_anti_radiation_leggings");
        }
        ids.add("anti_radiation_boots"); // 无颜色前缀的特例
        return ids;
    }

    /**
     * Only these four armour slots are counted, never the hands.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** 单个物品是否为 createnuclear 防护服。 */
    public static boolean isProtectiveGear(ItemStack stack) {
        // The namespace is confirmed before the path is compared, so same-named items from other
        // namespaces do not match.
        if (!present() || stack == null || stack.isEmpty()) return false;
        try {
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return key != null && key.getNamespace().equals(MODID) && GEAR_IDS.contains(key.getPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 玩家穿着的 createnuclear 防护服件数（0..4）。 */
    public static int countGearPieces(Player player) {
        if (!present() || player == null) return 0;
        int count = 0;
        try {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                if (isProtectiveGear(player.getItemBySlot(slot))) count++;
            }
            return count;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * 按穿戴件数返回辐射防护比例：每件 0.25，2 件额外 +0.05，3 件额外 +0.10（上限 0.95），整套为 1。
     */
    public static float getGearRadiationProtection(Player player) {
        if (!present() || player == null) return 0f;
        int count = countGearPieces(player);
        if (count <= 0) return 0f;
        if (count >= 4) return 1f; // 整套：完全防护
        // Worked values: 1 piece gives 0.25, 2 pieces give 0.50+0.05=0.55, and 3 pieces give
        // 0.75+0.10=0.85; the 0.95 cap sits above all three.
        float base = count * 0.25f;
        float bonus = count >= 3 ? 0.10f : count >= 2 ? 0.05f : 0f;
        return Math.min(0.95f, base + bonus);
    }

    /** 是否穿齐 createnuclear 整套防护服（4 件）。 */
    public static boolean wearsFullSet(Player player) {
        return present() && countGearPieces(player) >= 4;
    }

    // ── 辐射物品注册 ────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        // The static flag makes this run once per process, so a second server start in the same
        // game does not register again.
        if (!present() || compatRegistered) return;
        compatRegistered = true;
        try {
            registerCompatItem("raw_uranium", 3);
            registerCompatItem("uranium_powder", 4);
            registerCompatItem("yellowcake", 5);
            registerCompatItem("enriched_yellowcake", 8);
            registerCompatItem("uranium_rod", 12);
            registerCompatItem("uranium_ore", 6);
            registerCompatItem("deepslate_uranium_ore", 6);
            Pu_Dragon.LOGGER.info("[CreateNuclear联动] 放射性物品已注册进本模组辐射系统（噪点/背包扫描/钚龙食用）");
        } catch (Throwable e) {
        }
    }

    private static boolean compatRegistered = false;

    /**
     * Items missing from the registry, or resolving to air, are skipped quietly, so one missing
     * item does not stop the rest.
     */
    private static void registerCompatItem(String path, int value) {
        try {
            Item item = BuiltInRegistries.ITEM.get(Identifier.fromNamespaceAndPath(MODID, path))
                    .map(net.minecraft.core.Holder::value).orElse(null);
            if (item != null && item != net.minecraft.world.item.Items.AIR) {
                PlutoniumDragonEvents.registerCompatRadiationItem(item, value);
            }
        } catch (Throwable ignored) {
        }
    }

    // ── 辐射伤害减免 ────────────────────────────────────────────────────

    /** 非钚龙玩家受到 createnuclear 辐射效果造成的魔法伤害时，按辐射防护减伤。 */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!present()) return;
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        if (PlutoniumDragonEvents.isPlutoniumDragon(serverPlayer)) return;
        // A factor of 0 or less turns the reduction off.
        if (ModConfig.createNuclearSuitReduction <= 0) return;

        // 仅处理带有 createnuclear:radiation 效果时的魔法伤害
        try {
            // Magic damage alone is not enough; the player must also have the effect keyed
            // createnuclear:radiation, found by scanning active effects.
            if (!event.getSource().is(
                    net.minecraft.world.damagesource.DamageTypes.MAGIC)) return;
            boolean hasCnRad = false;
            for (net.minecraft.world.effect.MobEffectInstance inst : serverPlayer.getActiveEffects()) {
                java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.effect.MobEffect>> key =
                        inst.getEffect().unwrapKey();
                if (key.isPresent() && MODID.equals(key.get().identifier().getNamespace())
                        && "radiation".equals(key.get().identifier().getPath())) {
                    hasCnRad = true;
                    break;
                }
            }
            if (!hasCnRad) return;
        } catch (Throwable t) {
            return;
        }

        // 减伤比例 = 辐射防护 × 配置系数，上限 1
        float protection = RadiationEnchantHelper.getProtection(serverPlayer);
        if (protection <= 0f) return;
        // Example: protection 0.5 with factor 1.5 gives 0.75, so 4 damage becomes 1. A product
        // above 1 is clamped, which sets the damage to 0.
        float reduction = Math.min(1f, protection * (float) ModConfig.createNuclearSuitReduction);
        if (reduction <= 0f) return;
        float dmg = event.getNewDamage();
        if (dmg <= 0) return;
        event.setNewDamage(dmg * (1f - reduction));
    }
}
