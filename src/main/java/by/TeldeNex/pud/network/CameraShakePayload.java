/*
 * Carries a camera shake request: how strong it is, how many ticks it lasts and the world position
 * it comes from. The composite codec writes the five components in declaration order and rebuilds
 * the record through its canonical constructor.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 相机抖动请求：强度、持续 tick 数与来源坐标
 */
public record CameraShakePayload(float intensity, int durationTicks,
                                  double sourceX, double sourceY, double sourceZ)
        implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("camera_shake");
    public static final CustomPacketPayload.Type<CameraShakePayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * The order of the pairs is the wire order, so both sides must use the same sequence. Duration
     * is a VarInt, so a tick count such as 20 takes one byte. Intensity takes 4 bytes, and each
     * coordinate is a full 8-byte double.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraShakePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT,  CameraShakePayload::intensity,
                    ByteBufCodecs.VAR_INT, CameraShakePayload::durationTicks,
                    ByteBufCodecs.DOUBLE,  CameraShakePayload::sourceX,
                    ByteBufCodecs.DOUBLE,  CameraShakePayload::sourceY,
                    ByteBufCodecs.DOUBLE,  CameraShakePayload::sourceZ,
                    CameraShakePayload::new
            );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
