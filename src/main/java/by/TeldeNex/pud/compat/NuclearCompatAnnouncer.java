/*
 * Sends chat notices about optional nuclear mods and starts the radioactive food bridge when the
 * server starts. announce sends one translatable message for each compat check that reports
 * present. onServerStarted runs CompatRadioactiveFoodHandler.init. Each method catches its
 * failures and logs them at debug level.
 */
package by.TeldeNex.pud.compat;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * <b>联动开关播报</b>：若对应联动模组加载，向玩家发送激活消息；
 * 服务端启动时初始化放射性食物联动。
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class NuclearCompatAnnouncer {

    private NuclearCompatAnnouncer() {
    }

    /**
     * 向玩家发送联动激活消息（对应模组加载时）。
     */
    public static void announce(ServerPlayer player) {
        if (player == null) return;
        // Both checks share one try, so an exception in the first skips the second message.
        try {
            if (CreateNuclearCompat.present()) {
                player.sendSystemMessage(Component.translatable("message.pud.compat.createnuclear"));
            }
            if (NuclearRadiationCompat.present()) {
                player.sendSystemMessage(Component.translatable("message.pud.compat.nuclear_radiation"));
            }
        } catch (Throwable ignored) {
            Pu_Dragon.LOGGER.debug("联动播报失败", ignored);
        }
    }

    /**
     * 服务端启动时：初始化放射性食物联动。
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // Runs on every server start.
            CompatRadioactiveFoodHandler.init();
        } catch (Throwable ignored) {
            Pu_Dragon.LOGGER.debug("联动放射性食物注册失败", ignored);
        }
    }
}
