/*
 * Reads the level of the radiation_protection enchantment on a player's four armor pieces and
 * turns it into three capped fractions. getLevel finds the enchantment by matching its registry
 * key identifier, and the other methods loop over the head, chest, legs and feet slots calling it.
 * sumTable adds one table entry per enchanted piece, chosen by that piece's level, and clamps the
 * sum between 0 and a cap specific to each table. An exception thrown during any lookup makes the
 * method return 0.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * 抗辐射附魔辅助工具 —— 通过 Holder 读取附魔等级。
 *
 * <p>附魔 ID：{@code pu_dragon:radiation_protection}。
 * 每件盔甲按等级查表，汇总为：伤害减免 + 生长惩罚减免 + 衰减加速。
 */
public final class RadiationEnchantHelper {

    private RadiationEnchantHelper() {}

    /** 附魔 ID。 */
    public static final Identifier ENCHANT_ID = Pu_Dragon.res("radiation_protection");

    /** 参与统计的盔甲槽位。 */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** 伤害减免比例：按等级 1-4 查表。 */
    private static final float[] PROTECTION    = {0.10f, 0.22f, 0.38f, 0.60f};

    /** 每件穿戴的生长惩罚减免比例。 */
    private static final float[] GROWTH_REDUCTION = {0.04f, 0.09f, 0.15f, 0.22f};

    /** 每级每件穿戴的衰减加速比例（衰减间隔额外缩短）。 */
    private static final float[] DECAY_BOOST   = {0.03f, 0.07f, 0.11f, 0.16f};

    /**
     * 获取指定物品的抗辐射附魔等级。
     * 按附魔的 Identifier 查找。
     *
     * @return 附魔等级，无附魔返回 0
     */
    public static int getLevel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        try {
            ItemEnchantments enchants = stack.getEnchantments();
            if (enchants.isEmpty()) return 0;
            for (Holder<Enchantment> holder : enchants.keySet()) {
                // Holders without a registry key map to false and are passed over. The level of
                // the first match is returned.
                if (holder.unwrapKey()
                         .map(k -> k.identifier().equals(ENCHANT_ID))
                         .orElse(false)) {
                    return enchants.getLevel(holder);
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /** 计算玩家全部盔甲佩戴的抗辐射附魔总等级。 */
    public static int getTotalLevel(Player player) {
        if (player == null) return 0;
        int total = 0;
        try {
            // Raw levels are summed with no cap; four level-3 pieces give 12.
            for (EquipmentSlot slot : ARMOR_SLOTS) total += getLevel(player.getItemBySlot(slot));
        } catch (Throwable ignored) {
            return 0;
        }
        return total;
    }

    /** 计算玩家穿戴的已附魔抗辐射装备件数（0~4）。 */
    public static int countEnchantedPieces(Player player) {
        if (player == null) return 0;
        int n = 0;
        try {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                if (getLevel(player.getItemBySlot(slot)) > 0) n++;
            }
        } catch (Throwable ignored) {
            return 0;
        }
        return n;
    }

    /** 玩家通用伤害减免比例（所有穿戴总和，上限 1.0）。 */
    public static float getProtection(Player player) {
        return sumTable(player, PROTECTION, 1.0f);
    }

    /** 辐射室生长惩罚减免比例（上限 0.8，最多减少 80%）。 */
    public static float getGrowthReduction(Player player) {
        // Four level-4 pieces sum to 0.88 here, which is returned as 0.8.
        return sumTable(player, GROWTH_REDUCTION, 0.8f);
    }

    /** 衰减加速比例（上限 0.5，最多加速 50%）。 */
    public static float getDecayBoost(Player player) {
        // Four level-4 pieces sum to 0.64 here, which is returned as 0.5.
        return sumTable(player, DECAY_BOOST, 0.5f);
    }

    /** 通用求和：遍历盔甲，按等级查表，返回上限截断后的浮点总和。 */
    private static float sumTable(Player player, float[] table, float cap) {
        if (player == null) return 0.0f;
        float sum = 0f;
        try {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                int lv = getLevel(player.getItemBySlot(slot));
                // Levels above 4 fall back to the last entry through Math.min. Example: pieces at
                // levels 2, 2 and 4 give protection 0.22 + 0.22 + 0.60 = 1.04, which is clamped to
                // 1.0.
                if (lv > 0) sum += table[Math.min(lv, table.length) - 1];
            }
        } catch (Throwable ignored) {
            return 0f;
        }
        return Math.min(cap, Math.max(0f, sum));
    }
}
