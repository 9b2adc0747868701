/*
 * Lets the client start or stop live minimap chunk data: active turns the stream on or off, and
 * range gives the requested distance. The codec writes a one-byte boolean, then an 8-byte double,
 * and decodes in that same order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 请求/取消实时 chunk 图数据推送。
 */
public record MinimapChunkRequestPayload(boolean active, double range) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("minimap_chunk_request");
    public static final Type<MinimapChunkRequestPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, MinimapChunkRequestPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeBoolean(payload.active());
                        buf.writeDouble(payload.range());
                    },
                    buf -> new MinimapChunkRequestPayload(buf.readBoolean(), buf.readDouble())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
