package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server config edited by an admin in the GUI (client to server): every field of the sync payload
 * plus radiationEffectsEnabled. The server handler checks permission and clamps the values.
 */
public class ConfigEditPayload extends ConfigSyncPayload {

    public static final Identifier ID = Pu_Dragon.res("config_edit");
    public static final Type<ConfigEditPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigEditPayload> STREAM_CODEC = codec(ConfigEditPayload::new);

    /**
     * Not present in ConfigSyncPayload. The codec sends it after every inherited field, because
     * superclass fields come first.
     */
    private boolean radiationEffectsEnabled;

    /**
     * Used by the codec factory and by fromCurrent. ModConfig needs a public static
     * radiationEffectsEnabled, or fromCurrent throws.
     */
    private ConfigEditPayload() {}

    /** Edit payload from the current ModConfig values. */
    public static ConfigEditPayload fromCurrent() { return copyFromConfig(new ConfigEditPayload()); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public boolean radiationEffectsEnabled() { return radiationEffectsEnabled; }
}
