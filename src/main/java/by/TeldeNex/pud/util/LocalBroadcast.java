/*
 * Sends chat messages and sounds only around a point rather than to the whole server. message
 * filters the level's players by squared distance, and sound turns a radius into a playSound
 * volume.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.config.ModConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * 局部广播工具：让事件坐标附近的玩家收到聊天提示或听到音效，而不是全图广播。
 *
 * <p>音效以 {@code player == null} 播放，音量按请求半径换算（{@code radius / 16}，至少 1），
 * 由 {@link ServerLevel#playSound} 按音量决定可闻距离。
 */
public final class LocalBroadcast {
    /** 核弹聊天提示的可见半径。 */
    public static final double NUKE_MESSAGE_RADIUS = 128.0;
    /** 普通爆炸(Blast)聊天提示可见半径。 */
    public static final double BLAST_MESSAGE_RADIUS = 256.0;
    /** 警笛声可闻半径。 */
    public static final double SIREN_RADIUS = 128.0;
    /** 核弹爆炸声可闻半径。 */
    public static final double NUKE_SOUND_RADIUS = 256.0;
    /** 核弹镜头震动可感半径。 */
    public static final double NUKE_SHAKE_RADIUS = 192.0;

    private LocalBroadcast() {}

    /** 向 (x,y,z) 半径内的玩家定向送达一条聊天提示（不全图广播）。 */
    public static void message(ServerLevel level, double x, double y, double z,
                               double radius, Component message) {
        // Messages are skipped entirely when server notifications are disabled in config; sound
        // has no such switch.
        if (!ModConfig.serverNotificationsEnabled) return;
        double r2 = radius * radius;
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, so radius 128 becomes 16384. The distance is 3D and
            // includes height.
            if (player.distanceToSqr(x, y, z) <= r2) {
                player.sendSystemMessage(message);
            }
        }
    }

    public static void sound(ServerLevel level, double x, double y, double z,
                             double radius, SoundEvent sound,
                             net.minecraft.sounds.SoundSource source, float pitch) {
        // 音量按 radius/16 换算，使 radius 近似为可闻半径
        float volume = (float) Math.max(1.0, radius / 16.0);
        // Example: radius 256 gives volume 16, and radius 8 is raised to the floor of 1. A null
        // player means no listener is left out of the broadcast.
        level.playSound(null, x, y, z, sound, source, volume, pitch);
    }

}
