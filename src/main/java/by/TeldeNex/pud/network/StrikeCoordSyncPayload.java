/*
 * Carries a validity flag with an x, z pair as a custom payload, encoded by a composite of
 * standard codecs.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StrikeCoordSyncPayload(boolean valid, double x, double z) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("strike_coord_sync");
    public static final CustomPacketPayload.Type<StrikeCoordSyncPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * Every payload is 17 bytes: one byte for valid and two 8-byte doubles. Both doubles are
     * written even when valid is false, so the receiver reads the same layout in every case.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StrikeCoordSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, StrikeCoordSyncPayload::valid,
                    ByteBufCodecs.DOUBLE, StrikeCoordSyncPayload::x,
                    ByteBufCodecs.DOUBLE, StrikeCoordSyncPayload::z,
                    StrikeCoordSyncPayload::new
            );
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
