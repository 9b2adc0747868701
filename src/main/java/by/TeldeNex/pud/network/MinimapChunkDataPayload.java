/*
 * Carries a minimap image for the client: the center X and Z, a half range and a flat int grid.
 * The writer sends three doubles, a VarInt length and then one 4-byte int per cell. The reader
 * rebuilds the record in the same order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 小地图 chunk 图数据：中心坐标、半径与一维 int[] 网格。
 */
public record MinimapChunkDataPayload(
        double centerX,
        double centerZ,
        double halfRange,
        int[] grid
) implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("minimap_chunk_data");
    public static final Type<MinimapChunkDataPayload> TYPE = new Type<>(ID);

    /**
     * 64 * 64 gives 4096, the same figure the reader uses as its cap.
     */
    public static final int GRID = 64;
    public static final StreamCodec<RegistryFriendlyByteBuf, MinimapChunkDataPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeDouble(payload.centerX());
                        buf.writeDouble(payload.centerZ());
                        buf.writeDouble(payload.halfRange());
                        int[] g = payload.grid();
                        // A null grid is sent with length 0 and decodes as an empty array rather
                        // than null.
                        int n = g == null ? 0 : g.length;
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) buf.writeInt(g[i]);
                    },
                    buf -> {
                        double cx = buf.readDouble();
                        double cz = buf.readDouble();
                        double half = buf.readDouble();
                        int n = buf.readVarInt();
                        // 防 OOM：限制 grid 最大 4096 个 int（64*64）
                        if (n < 0 || n > 4096) n = 0;
                        // For a full 64 by 64 grid the body is 24 bytes of doubles, a two-byte
                        // VarInt for 4096, and 16384 bytes of cells.
                        int[] g = new int[n];
                        for (int i = 0; i < n; i++) g[i] = buf.readInt();
                        return new MinimapChunkDataPayload(cx, cz, half, g);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
