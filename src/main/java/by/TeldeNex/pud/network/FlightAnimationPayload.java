/*
 * Packs a player's UUID, an animation name and an active flag into a custom network payload tagged
 * with the mod's flight_animation id. STREAM_CODEC writes the three record fields in a fixed order
 * and decodes them straight into a new record, so sender and receiver must share this codec.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FlightAnimationPayload(
        UUID playerId,
        String animationName,
        boolean active
) implements CustomPacketPayload {
    public static final Identifier FLIGHT_ANIMATION_ID = Pu_Dragon.res("flight_animation");
    public static final CustomPacketPayload.Type<FlightAnimationPayload> TYPE = new CustomPacketPayload.Type<>(FLIGHT_ANIMATION_ID);

    /**
     * Hand-written UUID codec delegating to the buffer's writeUUID/readUUID, which store the id as
     * two longs, 16 bytes in all.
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
     * Declaration order is wire order: UUID, then length-prefixed UTF-8 name, then a one-byte
     * boolean; reordering breaks decoding on the other side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightAnimationPayload> STREAM_CODEC = StreamCodec.composite(
            UUID_STREAM_CODEC, FlightAnimationPayload::playerId,
            ByteBufCodecs.STRING_UTF8, FlightAnimationPayload::animationName,
            ByteBufCodecs.BOOL, FlightAnimationPayload::active,
            FlightAnimationPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Always returns the shared TYPE, so every instance is tagged with FLIGHT_ANIMATION_ID.
        return TYPE;
    }
}
