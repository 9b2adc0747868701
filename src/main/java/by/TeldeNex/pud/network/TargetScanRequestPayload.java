/*
 * Carries one range value as a custom payload.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TargetScanRequestPayload(double range) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("target_scan_request");
    public static final CustomPacketPayload.Type<TargetScanRequestPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * The range goes as a full 8-byte double, and the codec passes any double through as it is,
     * such as 0 or a negative value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TargetScanRequestPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeDouble(p.range()),
                    buf -> new TargetScanRequestPayload(buf.readDouble())
            );
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
