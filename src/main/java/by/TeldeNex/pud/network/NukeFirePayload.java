/*
 * Signals a request to fire a nuke. With no fields, it encodes to zero bytes and every decode
 * returns the single shared instance.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 「发射核弹」动作（无字段）
 */
public record NukeFirePayload() implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("nuke_fire");
    public static final Type<NukeFirePayload> TYPE = new Type<>(ID);

    /**
     * The unit codec adds nothing on encode and returns this instance on decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NukeFirePayload> STREAM_CODEC =
            StreamCodec.unit(new NukeFirePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
