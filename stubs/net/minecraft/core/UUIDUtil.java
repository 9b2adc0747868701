// Stand-in for Minecraft's UUIDUtil: the UUID codec (four ints, as the game stores it) and the UUID stream codec (two longs).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static final Codec<UUID> CODEC = Codec.INT.listOf().xmap(
            l -> {
                // Throws here; the game's codec returns an error result instead.
                if (l.size() != 4) throw new IllegalArgumentException("UUID needs 4 ints, got " + l.size());
                return new UUID((long) l.get(0) << 32 | (l.get(1) & 0xFFFFFFFFL), (long) l.get(2) << 32 | (l.get(3) & 0xFFFFFFFFL));
            },
            u -> List.of((int) (u.getMostSignificantBits() >> 32), (int) u.getMostSignificantBits(),
                    (int) (u.getLeastSignificantBits() >> 32), (int) u.getLeastSignificantBits()));

    public static final StreamCodec<FriendlyByteBuf, UUID> STREAM_CODEC = StreamCodec.of(FriendlyByteBuf::writeUUID, FriendlyByteBuf::readUUID);
}
