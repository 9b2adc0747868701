/*
 * Carries a list of scanned entities, each with a UUID, a type id, a name, a distance, x and z
 * coordinates, and player and hostile flags. The encoder writes a VarInt count, then each entry's
 * fields in a fixed order. The decoder reads that count, then that many entries, into a new list
 * in the same order.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TargetScanResultPayload(List<Entry> entries) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("target_scan_result");
    public static final CustomPacketPayload.Type<TargetScanResultPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * In the shown code this only caps the initial list capacity when decoding; the decoder still
     * reads as many entries as the count says.
     */
    public static final int MAX_ENTRIES = 64;
    public static final StreamCodec<RegistryFriendlyByteBuf, TargetScanResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entries().size());
                        for (Entry e : p.entries()) {
                            buf.writeUUID(e.id());
                            // Null type ids and names are replaced before writing, so decoded
                            // entries always hold non-null strings. The length limits of 128 and
                            // 64 must equal the ones given to readUtf, which rejects longer
                            // strings.
                            buf.writeUtf(e.typeId() == null ? "minecraft:unknown" : e.typeId(), 128);
                            buf.writeUtf(e.name() == null ? "" : e.name(), 64);
                            // Each entry has a fixed part of 16 bytes for the UUID, 24 for the
                            // three doubles and 2 for the flags, plus the two length-prefixed
                            // strings.
                            buf.writeDouble(e.distance());
                            buf.writeDouble(e.x());
                            buf.writeDouble(e.z());
                            buf.writeBoolean(e.player());
                            buf.writeBoolean(e.hostile());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // Начальная ёмкость ограничена, чтобы не выделять память по размеру из пакета
                        List<Entry> list = new ArrayList<>(Math.min(n, MAX_ENTRIES));
                        for (int i = 0; i < n; i++) {
                            UUID id = buf.readUUID();
                            String typeId = buf.readUtf(128);
                            String name = buf.readUtf(64);
                            double dist = buf.readDouble();
                            double x = buf.readDouble();
                            double z = buf.readDouble();
                            boolean player = buf.readBoolean();
                            boolean hostile = buf.readBoolean();
                            list.add(new Entry(id, typeId, name, dist, x, z, player, hostile));
                        }
                        return new TargetScanResultPayload(list);
                    }
            );
    public record Entry(UUID id, String typeId, String name, double distance, double x, double z, boolean player, boolean hostile) {}
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
