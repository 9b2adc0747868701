/*
 * Defines a payload with no data, so only its type identifier tells the receiver that the event
 * happened.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Пакет выстрела снарядом (без данных). */
public record ProjectileFirePayload() implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("projectile_fire");
    public static final CustomPacketPayload.Type<ProjectileFirePayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance; because the record
     * has no components, every instance equals it and passes the unit codec's equality check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectileFirePayload> STREAM_CODEC =
            StreamCodec.unit(new ProjectileFirePayload());

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
