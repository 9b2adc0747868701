/*
 * Asks for the self-destruct of the nuke entity whose numeric id it carries. The codec writes and
 * reads that single id as a VarInt.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** 核弹自毁请求，携带核弹实体 id。 */
public record NukeSelfDestructPayload(int entityId) implements CustomPacketPayload {
    public static final Identifier ID = Pu_Dragon.res("nuke_self_destruct");
    public static final Type<NukeSelfDestructPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, NukeSelfDestructPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.entityId()),
                    buf -> new NukeSelfDestructPayload(buf.readVarInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
