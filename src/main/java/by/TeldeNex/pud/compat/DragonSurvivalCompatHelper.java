/*
 * Starts and checks spell casting through a player's MagicData attachment. beginCasting is looked
 * up once by reflection when the class loads, made accessible and cached. If the lookup fails, the
 * field stays null and triggerCastAnimation returns false instead of calling it.
 */
package by.TeldeNex.pud.compat;

import by.TeldeNex.pud.Pu_Dragon;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;

import java.lang.reflect.Method;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Dragon Survival 联动辅助类：用于触发施法动画与查询施法状态。
 */
public class DragonSurvivalCompatHelper {

    private static Method BEGIN_CASTING_METHOD;

    static {
        try {
            BEGIN_CASTING_METHOD = MagicData.class.getDeclaredMethod("beginCasting", Player.class);
            BEGIN_CASTING_METHOD.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Pu_Dragon.LOGGER.error("无法获取 MagicData.beginCasting 方法，施法动画将不可用", e);
        }
    }

    /**
     * 触发施法动画。
     * @param player 服务器端玩家
     * @param abilityId 技能 ID，仅用于日志
     * @param castTime 施法时长（ticks），当前未使用
     * @return 是否成功触发
     */
    public static boolean triggerCastAnimation(ServerPlayer player, Identifier abilityId, int castTime) {
        if (player == null || BEGIN_CASTING_METHOD == null) {
            return false;
        }

        MagicData magicData = MagicData.getData(player);
        if (magicData == null) {
            return false;
        }

        // Casting needs a selected ability, so with none the call is refused before beginCasting
        // is invoked.
        if (magicData.getSelectedAbility() == null) {
            Pu_Dragon.LOGGER.warn("玩家 {} 没有可用的技能槽，无法播放施法动画", player.getName().getString());
            return false;
        }

        try {
            BEGIN_CASTING_METHOD.invoke(magicData, player);
            Pu_Dragon.LOGGER.debug("施法动画已触发 [{}] 给 {}", abilityId, player.getName().getString());
            return true;
        } catch (Exception e) {
            Pu_Dragon.LOGGER.error("触发施法动画失败", e);
            return false;
        }
    }

    /**
     * 检查玩家是否正在施法
     */
    public static boolean isCasting(Player player) {
        if (player == null) return false;
        MagicData magicData = MagicData.getData(player);
        return magicData != null && magicData.isCasting();
    }
}
