/*
 * Carries a full snapshot of the radiation settings as one record that serves two packet types,
 * chosen by its final sync flag. fromCurrent reads every value from RadiationJsonConfig with sync
 * false, so type() reports the edit type, and asSync copies a payload with sync true so it reports
 * the sync type. One hand-written codec handles both types and also sends the sync flag, so a
 * decoded payload reports the type it was sent under. Adding or reordering a component means
 * changing fromCurrent, asSync and both codec methods together.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.radiation.RadiationJsonConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Полный срез радиационного конфига */
public record RadiationConfigPayload(
        // Генерация и ареалы
        boolean generationEnabled,
        int radiationChunkRarity,
        int highRadiationRarity,
        int maxOverworldRadiation,
        int playerScanRadiusChunks,
        int scanIntervalTicks,
        int maxChunksPerTick,
        // Размеры патчей
        int surfacePatchesMin,
        int surfacePatchesMax,
        int surfacePatchDepthMin,
        int surfacePatchDepthMax,
        int oreCountMin,
        int oreCountMax,
        int chestCountMin,
        int chestCountMax,
        // Шансы
        double radiationDirtChance,
        double puOreChance,
        double vanillaOreChance,
        double mixedBlockChance,
        // Добыча
        boolean miningRadiationEnabled,
        int miningWindowTicks,
        int miningThresholdBig,
        int miningThresholdHuge,
        int miningBigZoneRadius,
        int miningHugeZoneRadius,
        double miningBigTriggerChance,
        double miningHugeTriggerChance,
        int miningBigRadiationValue,
        int miningHugeRadiationValue,
        // Затухание радиации чанка
        double chunkDecayRate,
        int chunkDecayInterval,
        boolean sync
) implements CustomPacketPayload {

    /**
     * Two identifiers give the same record two separate registrations, so edits and sync
     * broadcasts can be told apart by type alone.
     */
    public static final Identifier RADIATION_CONFIG_EDIT_ID = Pu_Dragon.res("radiation_config_edit");
    public static final Identifier RADIATION_CONFIG_SYNC_ID = Pu_Dragon.res("radiation_config_sync");

    public static final CustomPacketPayload.Type<RadiationConfigPayload> EDIT_TYPE = new CustomPacketPayload.Type<>(RADIATION_CONFIG_EDIT_ID);
    public static final CustomPacketPayload.Type<RadiationConfigPayload> SYNC_TYPE = new CustomPacketPayload.Type<>(RADIATION_CONFIG_SYNC_ID);

    /**
     * The codec writes 32 values: 22 VarInts, 7 doubles and 3 booleans. At 1 to 5 bytes per
     * VarInt, 8 per double and 1 per boolean, an encoded payload is 81 to 169 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RadiationConfigPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RadiationConfigPayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates constructor arguments left to right, so these reads run in
                    // component order. Each read must match the encode call at the same position,
                    // and any mismatch shifts every later field.
                    return new RadiationConfigPayload(
                            buf.readBoolean(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readVarInt(),
                            buf.readBoolean()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RadiationConfigPayload p) {
                    // Writes follow record component order, starting with generationEnabled as one
                    // byte; an edit payload and a sync payload with the same values produce
                    // identical bytes except for the final flag.
                    buf.writeBoolean(p.generationEnabled());
                    buf.writeVarInt(p.radiationChunkRarity());
                    buf.writeVarInt(p.highRadiationRarity());
                    buf.writeVarInt(p.maxOverworldRadiation());
                    buf.writeVarInt(p.playerScanRadiusChunks());
                    buf.writeVarInt(p.scanIntervalTicks());
                    buf.writeVarInt(p.maxChunksPerTick());
                    buf.writeVarInt(p.surfacePatchesMin());
                    buf.writeVarInt(p.surfacePatchesMax());
                    buf.writeVarInt(p.surfacePatchDepthMin());
                    buf.writeVarInt(p.surfacePatchDepthMax());
                    buf.writeVarInt(p.oreCountMin());
                    buf.writeVarInt(p.oreCountMax());
                    buf.writeVarInt(p.chestCountMin());
                    buf.writeVarInt(p.chestCountMax());
                    // The four chance values go as 8-byte doubles rather than VarInts, and the
                    // decoder uses readDouble at the same four positions.
                    buf.writeDouble(p.radiationDirtChance());
                    buf.writeDouble(p.puOreChance());
                    buf.writeDouble(p.vanillaOreChance());
                    buf.writeDouble(p.mixedBlockChance());
                    // The mining block starts with its own enable flag, followed by five VarInts,
                    // two doubles and two more VarInts, matching the decode line that begins with
                    // readBoolean.
                    buf.writeBoolean(p.miningRadiationEnabled());
                    buf.writeVarInt(p.miningWindowTicks());
                    buf.writeVarInt(p.miningThresholdBig());
                    buf.writeVarInt(p.miningThresholdHuge());
                    buf.writeVarInt(p.miningBigZoneRadius());
                    buf.writeVarInt(p.miningHugeZoneRadius());
                    buf.writeDouble(p.miningBigTriggerChance());
                    buf.writeDouble(p.miningHugeTriggerChance());
                    buf.writeVarInt(p.miningBigRadiationValue());
                    buf.writeVarInt(p.miningHugeRadiationValue());
                    // The decay rate is a double and its interval a VarInt, and they are read back
                    // in that order just before the sync flag.
                    buf.writeDouble(p.chunkDecayRate());
                    buf.writeVarInt(p.chunkDecayInterval());
                    // The sync flag travels as the last byte, which lets the decoded payload
                    // reproduce the sender's choice in type().
                    buf.writeBoolean(p.sync());
                }
            };

    /** Создаёт payload из текущих значений RadiationJsonConfig */
    public static RadiationConfigPayload fromCurrent() {
        // Each getter is called once, when this method runs, so the payload holds a snapshot of
        // primitive values that later config changes do not alter. The final false makes type()
        // return EDIT_TYPE.
        return new RadiationConfigPayload(
                RadiationJsonConfig.generationEnabled(),
                RadiationJsonConfig.radiationChunkRarity(),
                RadiationJsonConfig.highRadiationRarity(),
                RadiationJsonConfig.maxOverworldRadiation(),
                RadiationJsonConfig.playerScanRadiusChunks(),
                RadiationJsonConfig.scanIntervalTicks(),
                RadiationJsonConfig.maxChunksPerTick(),
                RadiationJsonConfig.surfacePatchesMin(),
                RadiationJsonConfig.surfacePatchesMax(),
                RadiationJsonConfig.surfacePatchDepthMin(),
                RadiationJsonConfig.surfacePatchDepthMax(),
                RadiationJsonConfig.oreCountMin(),
                RadiationJsonConfig.oreCountMax(),
                RadiationJsonConfig.chestCountMin(),
                RadiationJsonConfig.chestCountMax(),
                RadiationJsonConfig.radiationDirtChance(),
                RadiationJsonConfig.puOreChance(),
                RadiationJsonConfig.vanillaOreChance(),
                RadiationJsonConfig.mixedBlockChance(),
                RadiationJsonConfig.miningRadiationEnabled(),
                RadiationJsonConfig.miningWindowTicks(),
                RadiationJsonConfig.miningThresholdBig(),
                RadiationJsonConfig.miningThresholdHuge(),
                RadiationJsonConfig.miningBigZoneRadius(),
                RadiationJsonConfig.miningHugeZoneRadius(),
                RadiationJsonConfig.miningBigTriggerChance(),
                RadiationJsonConfig.miningHugeTriggerChance(),
                RadiationJsonConfig.miningBigRadiationValue(),
                RadiationJsonConfig.miningHugeRadiationValue(),
                RadiationJsonConfig.chunkDecayRate(),
                RadiationJsonConfig.chunkDecayInterval(),
                false
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // A payload built by fromCurrent reports EDIT_TYPE; the same values passed through asSync
        // report SYNC_TYPE.
        return sync ? SYNC_TYPE : EDIT_TYPE;
    }

    /** Возвращает этот же payload, но помеченный как sync=true */
    public RadiationConfigPayload asSync() {
        // Records are immutable, so flipping sync requires building a new instance that passes
        // every other component through in declaration order, leaving the receiver unchanged.
        return new RadiationConfigPayload(
                generationEnabled, radiationChunkRarity, highRadiationRarity, maxOverworldRadiation,
                playerScanRadiusChunks, scanIntervalTicks, maxChunksPerTick,
                surfacePatchesMin, surfacePatchesMax, surfacePatchDepthMin, surfacePatchDepthMax,
                oreCountMin, oreCountMax, chestCountMin, chestCountMax,
                radiationDirtChance, puOreChance, vanillaOreChance, mixedBlockChance,
                miningRadiationEnabled, miningWindowTicks, miningThresholdBig, miningThresholdHuge,
                miningBigZoneRadius, miningHugeZoneRadius, miningBigTriggerChance, miningHugeTriggerChance,
                miningBigRadiationValue, miningHugeRadiationValue,
                chunkDecayRate, chunkDecayInterval, true
        );
    }
}
