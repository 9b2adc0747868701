/*
 * Carries a single on/off flag as a custom payload.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Включить/выключить квантовую фазу. */
public record QuantumPhasePayload(boolean active) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("quantum_phase");
    public static final CustomPacketPayload.Type<QuantumPhasePayload> TYPE =
            new CustomPacketPayload.Type<>(ID);
    /**
     * The body is exactly the one byte from writeBoolean, and the decoder reads that byte back
     * into active, so nothing else may follow it on either side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuantumPhasePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeBoolean(payload.active()),
                    buf -> new QuantumPhasePayload(buf.readBoolean())
            );

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
