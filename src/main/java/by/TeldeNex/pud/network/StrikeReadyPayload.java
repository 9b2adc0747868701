/*
 * Carries one boolean ready flag as a custom payload.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StrikeReadyPayload(boolean ready) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("strike_ready");
    public static final CustomPacketPayload.Type<StrikeReadyPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * A one-field composite is just the BOOL codec mapped through the accessor and the
     * constructor, so the body is a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StrikeReadyPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, StrikeReadyPayload::ready, StrikeReadyPayload::new);
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
