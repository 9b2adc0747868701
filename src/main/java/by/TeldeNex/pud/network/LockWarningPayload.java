/*
 * Tells a player that someone has locked onto them, with the locker's id and name, a level, a
 * position and a distance. create builds a warning. clear builds the cancel form, which keeps the
 * locker id, sets level to -1 and zeroes the rest, so a receiver can tell whose warning ends. The
 * codec writes the fields in record order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 追踪警告：通知有人锁定了这个玩家；level 为 -1 表示清除
 */
public record LockWarningPayload(
        UUID lockerId,
        String lockerName,
        int level,
        double x,
        double y,
        double z,
        double distance
) implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("lock_warning");
    public static final Type<LockWarningPayload> TYPE = new Type<>(ID);

    /**
     * Passes the values straight to the canonical constructor; it checks no range on level or
     * distance.
     */
    public static LockWarningPayload create(UUID lockerId, String lockerName, int level,
                                             double x, double y, double z, double distance) {
        return new LockWarningPayload(lockerId, lockerName, level, x, y, z, distance);
    }

    public static LockWarningPayload clear(UUID lockerId) {
        // Only the id and the -1 level carry meaning in this form; the empty name and zero
        // coordinates just fill the slots.
        return new LockWarningPayload(lockerId, "", -1, 0, 0, 0, 0);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, LockWarningPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // A null name is written as empty. The reader passes the same 64 bound, so
                        // both ends share one limit.
                        buf.writeUUID(payload.lockerId());
                        // 名字最长 64 字符
                        buf.writeUtf(payload.lockerName() == null ? "" : payload.lockerName(), 64);
                        // VarInt stores -1 in five bytes, since a negative int sets its top bits,
                        // while a small positive level takes one byte.
                        buf.writeVarInt(payload.level());
                        buf.writeDouble(payload.x());
                        buf.writeDouble(payload.y());
                        buf.writeDouble(payload.z());
                        buf.writeDouble(payload.distance());
                    },
                    buf -> new LockWarningPayload(
                            buf.readUUID(),
                            buf.readUtf(64),
                            buf.readVarInt(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
