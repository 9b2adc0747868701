/*
 * Carries the same three fields as FlightAnimationPayload, a player UUID, an animation name and an
 * active flag, but under its own flight_animation_sync id, so the two packets share a byte layout
 * and differ only by type.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FlightAnimationSyncPayload(
        UUID playerId,
        String animationName,
        boolean active
) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("flight_animation_sync");
    public static final CustomPacketPayload.Type<FlightAnimationSyncPayload> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Writes the UUID as two longs via the buffer's built-in methods, 16 bytes per player id.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, UUID> UUID_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UUID decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readUUID();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, UUID value) {
            buffer.writeUUID(value);
        }
    };

    /**
     * Encodes UUID, then UTF-8 name with length prefix, then a one-byte flag; decoding reads the
     * same order back into a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightAnimationSyncPayload> STREAM_CODEC = StreamCodec.composite(
            UUID_STREAM_CODEC, FlightAnimationSyncPayload::playerId,
            ByteBufCodecs.STRING_UTF8, FlightAnimationSyncPayload::animationName,
            ByteBufCodecs.BOOL, FlightAnimationSyncPayload::active,
            FlightAnimationSyncPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Always reports the shared TYPE built from ID.
        return TYPE;
    }
}
