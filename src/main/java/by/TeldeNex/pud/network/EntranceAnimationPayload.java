package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * 播放入场动画的信号（无字段）
 */
public record EntranceAnimationPayload() implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("entrance_animation");
    public static final Type<EntranceAnimationPayload> TYPE = new Type<>(ID);
    /**
     * Carries no data. The arrival itself triggers the animation, and every decode yields the same
     * empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EntranceAnimationPayload> STREAM_CODEC =
            StreamCodec.unit(new EntranceAnimationPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
