/*
 * Carries a clear flag and an x, z pair as a custom payload, using a composite codec built from
 * standard Minecraft codecs.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StrikeCoordPayload(boolean clear, double x, double z) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("strike_coord");
    public static final CustomPacketPayload.Type<StrikeCoordPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * composite encodes the fields in the listed order and passes them to the canonical
     * constructor in that order: 1 byte for clear plus 8 each for x and z, 17 bytes in all. x and
     * z are sent even when clear is true.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StrikeCoordPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, StrikeCoordPayload::clear,
                    ByteBufCodecs.DOUBLE, StrikeCoordPayload::x,
                    ByteBufCodecs.DOUBLE, StrikeCoordPayload::z,
                    StrikeCoordPayload::new
            );
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
