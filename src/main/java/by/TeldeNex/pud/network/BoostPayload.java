/*
 * Signals a flight boost request over a custom payload channel. The record has no fields, so the
 * codec writes nothing to the buffer and every decode returns the one preallocated instance.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 推进器加速 Payload
 */
public record BoostPayload() implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("flight_boost");
    public static final Type<BoostPayload> TYPE = new Type<>(ID);
    /**
     * StreamCodec.unit adds no bytes on encode and hands back this same instance on decode, which
     * works because the record carries no state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoostPayload> STREAM_CODEC =
            StreamCodec.unit(new BoostPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
