/*
 * Carries a list of chunk coordinates, each paired with a radiation value, as a custom payload.
 * The encoder writes a VarInt count followed by one fixed-order record per entry. The decoder
 * reads the count, then exactly that many records, into a new list in the same order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Пакет с данными для подсветки радиоактивных чанков.
 */
public class RadiationChunkHighlightPayload implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("radiation_chunk_highlight");
    public static final CustomPacketPayload.Type<RadiationChunkHighlightPayload> TYPE = new CustomPacketPayload.Type<>(ID);

    public final List<ChunkEntry> entries;

    public record ChunkEntry(int chunkX, int chunkZ, int radiationValue) {}

    public RadiationChunkHighlightPayload(List<ChunkEntry> entries) {
        this.entries = entries;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RadiationChunkHighlightPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The count comes first so the decoder knows how many records to read; an
                        // empty list encodes as a single zero byte.
                        buf.writeVarInt(payload.entries.size());
                        for (ChunkEntry e : payload.entries) {
                            buf.writeInt(e.chunkX());
                            buf.writeInt(e.chunkZ());
                            buf.writeVarInt(e.radiationValue());
                        }
                    },
                    buf -> {
                        int size = buf.readVarInt();
                        // Начальная ёмкость ограничена оставшимися байтами буфера (минимум 9 байт на запись)
                        List<ChunkEntry> list = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes() / 9)));
                        for (int i = 0; i < size; i++) {
                            int cx = buf.readInt();
                            int cz = buf.readInt();
                            int rad = buf.readVarInt();
                            list.add(new ChunkEntry(cx, cz, rad));
                        }
                        return new RadiationChunkHighlightPayload(list);
                    }
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
