/*
 * Carries a function path string for the second stage of the nuclear blast. The handler here only
 * writes a debug log line naming the path and the sending player. The no-argument constructor
 * fills in a fixed default path.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** 核爆第二阶段函数触发；handle 只记录调试日志 */
public record NuclearBlastPhase2FunctionPacket(String functionPath) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("nuclear_blast_phase2");
    public static final Type<NuclearBlastPhase2FunctionPacket> TYPE = new Type<>(ID);
    /**
     * STRING_UTF8 writes the path as a length-prefixed UTF-8 string, the only field on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NuclearBlastPhase2FunctionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, NuclearBlastPhase2FunctionPacket::functionPath,
                    NuclearBlastPhase2FunctionPacket::new);
    public NuclearBlastPhase2FunctionPacket() { this("function/internal/nuclear_blast_phase2"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Logs at debug level only, so nothing shows unless debug output is enabled for this logger;
     * it changes no game state.
     */
    public static void handle(NuclearBlastPhase2FunctionPacket packet, ServerPlayer player) {
        Pu_Dragon.LOGGER.debug("核爆 phase2 功能触发: {} by {}", packet.functionPath(), player.getName().getString());
    }
}
