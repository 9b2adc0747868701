/*
 * Holds the lock state in public final fields and pairs it with a hand-written codec. The codec
 * writes the two flags, the entry count, then the seven values of each entry in record component
 * order; the decoder reads them back in the same order into a new list.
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
 * Projectile-lock HUD state (server to client): whether a lock session is active, whether the
 * salvo was fired, and each locked target's progress and position.
 */
public class ProjectileLockPayload implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("projectile_lock");
    public static final Type<ProjectileLockPayload> TYPE = new Type<>(ID);

    /**
     * The order of the components here is the order on the wire, so reordering them means changing
     * both the encoder and the decoder.
     */
    public record Entry(int entityId, float progress, boolean red, boolean onScreen, double x, double y, double z) {}

    public final boolean active;
    public final boolean fired;
    public final List<Entry> entries;

    /**
     * The list is stored as given, without a copy, and must not be null, because the encoder calls
     * size() on it.
     */
    public ProjectileLockPayload(boolean active, boolean fired, List<Entry> entries) {
        this.active = active;
        this.fired = fired;
        this.entries = entries;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    // Layout: [active][fired][VarInt size][per entry: entityId(VarInt) progress(F) red onScreen x(D) y(D) z(D)]
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectileLockPayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeBoolean(payload.active);
            buf.writeBoolean(payload.fired);
            buf.writeVarInt(payload.entries.size());
            for (Entry e : payload.entries) {
                buf.writeVarInt(e.entityId());
                buf.writeFloat(e.progress());
                buf.writeBoolean(e.red());
                buf.writeBoolean(e.onScreen());
                buf.writeDouble(e.x());
                buf.writeDouble(e.y());
                buf.writeDouble(e.z());
            }
        },
        buf -> {
            boolean active = buf.readBoolean();
            boolean fired = buf.readBoolean();
            int size = buf.readVarInt();
            // The capacity is taken straight from the count that was read.
            List<Entry> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments from left to right, so the reads follow the wire order:
                // entityId, progress, red, onScreen, x, y, z.
                list.add(new Entry(buf.readVarInt(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble()));
            }
            return new ProjectileLockPayload(active, fired, list);
        }
    );
}
