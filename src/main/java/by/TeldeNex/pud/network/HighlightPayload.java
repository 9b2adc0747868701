/*
 * Carries a list of positions for the client to highlight, each with a type code, a display name
 * and an overlay color. Entries keep raw int type ids, and HighlightType.fromId turns them back
 * into the enum. The hand-written codec writes a count followed by each entry's fields in a fixed
 * order, and the reader mirrors that order exactly.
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
 * 需要透视高亮的目标列表（带 x/y/z 坐标、类型、显示名与叠加颜色）。
 */
public class HighlightPayload implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("quantum_highlight");
    public static final Type<HighlightPayload> TYPE = new Type<>(ID);

    /**
     * Each constant stores its id from 0 to 5. fromId maps any other value, negatives included, to
     * ENTITY; for example, fromId(9) gives ENTITY.
     */
    public enum HighlightType {
        ENTITY(0), CHEST(1), ORE(2), PLAYER(3), RADIATION_BLOCK(4), LOCKED_TARGET(5);
        public final int id;
        HighlightType(int id) { this.id = id; }
        public static HighlightType fromId(int id) {
            return switch (id) {
                case 1 -> CHEST;
                case 2 -> ORE;
                case 3 -> PLAYER;
                case 4 -> RADIATION_BLOCK;
                case 5 -> LOCKED_TARGET;
                default -> ENTITY;
            };
        }
    }

    /**
     * The shorter constructors fill in an empty name and a color of 0.
     */
    public record HighlightEntry(double x, double y, double z, int typeId, String displayName, int overlayColor) {
        public HighlightEntry(double x, double y, double z, int typeId) {
            this(x, y, z, typeId, "", 0);
        }

        public HighlightEntry(double x, double y, double z, int typeId, String displayName) {
            this(x, y, z, typeId, displayName, 0);
        }
    }

    /**
     * The constructor keeps the list reference it is given.
     */
    public final List<HighlightEntry> entries;

    public HighlightPayload(List<HighlightEntry> entries) { this.entries = entries; }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    // 序列化: [VarInt size][各条目: x(D) y(D) z(D) typeId(VarInt) name(Utf) overlayColor(Int)]
    public static final StreamCodec<RegistryFriendlyByteBuf, HighlightPayload> STREAM_CODEC = StreamCodec.of(
        // write
        (buf, payload) -> {
            buf.writeVarInt(payload.entries.size());
            for (var e : payload.entries) {
                buf.writeDouble(e.x());
                buf.writeDouble(e.y());
                buf.writeDouble(e.z());
                buf.writeVarInt(e.typeId());
                // A null name goes out as an empty string, so decoded entries never hold a null
                // name.
                buf.writeUtf(e.displayName() != null ? e.displayName() : "");
                buf.writeInt(e.overlayColor());
            }
        },
        // read
        buf -> {
            int size = buf.readVarInt();
            // Initial capacity comes from the sent count. Each entry then reads three 8-byte
            // doubles, a VarInt, a length-prefixed string and a 4-byte color.
            List<HighlightEntry> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                int typeId = buf.readVarInt();
                String name = buf.readUtf();
                int color = buf.readInt();
                list.add(new HighlightEntry(x, y, z, typeId, name, color));
            }
            return new HighlightPayload(list);
        }
    );
}
