/*
 * Carries a client's target choice to the server as a UUID, a packed color int and a scan range,
 * encoded by STREAM_CODEC in that fixed order. On the server, handle drops the request unless the
 * sender is a plutonium dragon. A UUID whose two halves are both zero clears the target through
 * TargetTrackingHandler. Any other UUID sets it, together with the color and range.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.handler.TargetTrackingHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * 目标选择数据包（客户端 → 服务端）。
 * 服务端收到后交由 {@link by.TeldeNex.pud.handler.TargetTrackingHandler} 设置或清除目标。
 */
public class TargetSelectPayload implements CustomPacketPayload {

    /**
     * ID names the payload channel, and TYPE wraps it; type() returns TYPE so the networking layer
     * can route the packet.
     */
    public static final Identifier ID = Pu_Dragon.res("target_select");
    public static final Type<TargetSelectPayload> TYPE = new Type<>(ID);

    public final UUID targetId;
    public final int highlightColor;
    // 玩家当前使用的扫描范围
    public final double scanRange;

    public static final StreamCodec<RegistryFriendlyByteBuf, TargetSelectPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, payload) -> {
                    // The writer here and the reader below must keep the same field order (UUID,
                    // int, double). Reordering only one side would misread every field of every
                    // packet.
                    buf.writeUUID(payload.targetId);
                    buf.writeInt(payload.highlightColor);
                    buf.writeDouble(payload.scanRange);
                },
                buf -> {
                    java.util.UUID id = buf.readUUID();
                    int color = buf.readInt();
                    double range = buf.readDouble();
                    return new TargetSelectPayload(id, color, range);
                });

    public TargetSelectPayload(UUID targetId, int highlightColor, double scanRange) {
        this.targetId = targetId;
        this.highlightColor = highlightColor;
        this.scanRange = scanRange;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * 处理客户端发来的目标选择包。
     * 空 UUID 表示取消目标，否则设置目标、高亮颜色与扫描范围。
     */
    public static void handle(ServerPlayer player, TargetSelectPayload payload) {
        // 验证玩家是否为钚龙
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            // A rejected request is only logged at debug level, and the method returns without any
            // reply to the player.
            Pu_Dragon.LOGGER.debug("非钚龙玩家 {} 尝试目标选择，已拒绝",
                player.getName().getString());
            return;
        }
        // Only a UUID whose two 64-bit halves are both zero takes the clear branch. Any other
        // value is passed to setTarget unchanged, even one that names no entity.
        if (payload.targetId.getMostSignificantBits() == 0L
            && payload.targetId.getLeastSignificantBits() == 0L) {
            // 空 UUID = 取消目标
            TargetTrackingHandler.clearTarget(player);
            Pu_Dragon.LOGGER.debug("玩家 {} 取消目标锁定", player.getName().getString());
        } else {
            TargetTrackingHandler.setTarget(player, payload.targetId, payload.highlightColor, payload.scanRange);
            Pu_Dragon.LOGGER.debug("玩家 {} 锁定目标: {} 颜色:{} 范围:{}",
                player.getName().getString(), payload.targetId,
                String.format("#%06X", payload.highlightColor & 0xFFFFFF),
                payload.scanRange);
        }
    }
}
