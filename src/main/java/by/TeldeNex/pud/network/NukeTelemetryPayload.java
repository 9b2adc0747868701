/*
 * Carries one telemetry snapshot for the entity given by id as a custom payload, written field by
 * field into a RegistryFriendlyByteBuf.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Телеметрический пакет ядерной ракеты: позиция, ориентация, топливо, состояние и код причины.
 */
public record NukeTelemetryPayload(int id, double x, double y, double z, float yaw, float pitch,
                                   int fuel, int maxFuel, boolean alive, float hp, int reason) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("nuke_telemetry");
    public static final CustomPacketPayload.Type<NukeTelemetryPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * Encoder and decoder must use the same order and the same widths: id, fuel, maxFuel and
     * reason go as VarInts, x, y and z as 8-byte doubles, yaw, pitch and hp as 4-byte floats, and
     * alive as one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NukeTelemetryPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id());
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
                buf.writeFloat(p.yaw());
                buf.writeFloat(p.pitch());
                buf.writeVarInt(p.fuel());
                buf.writeVarInt(p.maxFuel());
                buf.writeBoolean(p.alive());
                buf.writeFloat(p.hp());
                // A VarInt's size depends on its value: a reason of 3 takes one byte, while a
                // negative value such as -1 takes five.
                buf.writeVarInt(p.reason());
            },
            buf -> new NukeTelemetryPayload(
                    buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean(), buf.readFloat(), buf.readVarInt()));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
