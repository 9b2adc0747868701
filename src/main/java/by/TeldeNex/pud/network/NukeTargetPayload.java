/*
 * Reports a nuke's lock target: the id field, whether a target exists, the target's coordinates
 * and an int kind. The coordinates are written even when has is false, so every packet carries the
 * same field sequence.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** 核弹锁定目标：是否存在、目标坐标与类型。 */
public record NukeTargetPayload(int id, boolean has, double x, double y, double z, int kind) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("nuke_target");
    public static final Type<NukeTargetPayload> TYPE = new Type<>(ID);
    /**
     * Layout is a VarInt id, a one-byte boolean, three 8-byte doubles and a VarInt kind. With id 5
     * and kind 1 that comes to 1 + 1 + 24 + 1 = 27 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NukeTargetPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.id());
                        buf.writeBoolean(p.has());
                        buf.writeDouble(p.x());
                        buf.writeDouble(p.y());
                        buf.writeDouble(p.z());
                        buf.writeVarInt(p.kind());
                    },
                    buf -> new NukeTargetPayload(
                            buf.readVarInt(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
