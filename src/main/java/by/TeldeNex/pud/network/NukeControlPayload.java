/*
 * Carries steering input for the nuke entity named by entityId: yaw, pitch, a speed multiplier and
 * roll. The codec writes a VarInt id followed by four 4-byte floats, and the reader rebuilds them
 * in the same order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Nuke steering input: yaw, pitch, speed multiplier and roll. */
public record NukeControlPayload(int entityId, float yaw, float pitch, float speedMul, float roll)
        implements CustomPacketPayload {
    /**
     * No separate ID constant is kept here; the identifier is built inline when TYPE is created.
     */
    public static final Type<NukeControlPayload> TYPE = new Type<>(Pu_Dragon.res("nuke_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NukeControlPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId());
                        buf.writeFloat(p.yaw());
                        buf.writeFloat(p.pitch());
                        buf.writeFloat(p.speedMul());
                        buf.writeFloat(p.roll());
                    },
                    buf -> new NukeControlPayload(
                            buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
