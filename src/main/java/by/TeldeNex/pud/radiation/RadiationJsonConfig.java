/*
 * Every radiation setting lives in a static field that the rest of the mod reads through the
 * static getters. The static block first pairs each JSON key with a getter lambda and a setter
 * lambda, and stores them in two ordered maps. It then assigns the defaults and overlays whatever
 * the file holds. Because load hands every file value to the public setters, file values are
 * clamped just like values set in game. saveExternal walks the getter map to write the file, and
 * syncToAllPlayers broadcasts the current values; neither one reloads from disk.
 */
package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.network.RadiationConfigPayload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Settings of the radiation chunks: natural generation and decoration (RadiationChunkHandler),
 * mining-triggered zones (OreDropHandler) and chunk decay (RadiationManager). Kept in
 * config/pu_dragon/radiation_config.json under the run folder, with the snake_case keys that
 * /pud radiation config uses; the file is read when the class loads. Setters clamp to the ranges
 * the settings screen offers.
 */
public final class RadiationJsonConfig {

    /**
     * A relative path, so each Files call resolves it against the process working directory at the
     * time of the call.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "pu_dragon", "radiation_config.json");
    /**
     * Pretty printing makes saveExternal write one key per line, so the file stays editable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Natural generation
    private static boolean generationEnabled;
    /**
     * The setter clamps this to 1..100000, so after any setter call it is never zero or negative;
     * the default is 200.
     */
    private static int radiationChunkRarity;
    private static int highRadiationRarity;
    private static int maxOverworldRadiation;
    private static int playerScanRadiusChunks;
    private static int scanIntervalTicks;
    private static int maxChunksPerTick;
    // Decoration of a radiation chunk
    private static int surfacePatchesMin;
    /**
     * Each min/max pair is clamped on its own; no setter compares a min with its max.
     */
    private static int surfacePatchesMax;
    private static int surfacePatchDepthMin;
    private static int surfacePatchDepthMax;
    private static int oreCountMin;
    private static int oreCountMax;
    private static int chestCountMin;
    private static int chestCountMax;
    /**
     * Every double chance here is clamped by its setter to 0.0..1.0.
     */
    private static double radiationDirtChance;
    private static double puOreChance;
    private static double vanillaOreChance;
    private static double mixedBlockChance;
    // Mining-triggered zones
    private static boolean miningRadiationEnabled;
    private static int miningWindowTicks;
    private static int miningThresholdBig;
    private static int miningThresholdHuge;
    private static int miningBigZoneRadius;
    private static int miningHugeZoneRadius;
    private static double miningBigTriggerChance;
    private static double miningHugeTriggerChance;
    private static int miningBigRadiationValue;
    private static int miningHugeRadiationValue;
    // Chunk decay
    private static double chunkDecayRate;
    private static int chunkDecayInterval;

    /** JSON key -> reader and writer of one setting, in file order. */
    private static final Map<String, Supplier<Object>> GETTERS = new LinkedHashMap<>();
    private static final Map<String, Consumer<JsonElement>> SETTERS = new LinkedHashMap<>();

    static {
        // Each getter lambda autoboxes its field to Boolean, Integer or Double, which saveExternal
        // depends on. Each setter lambda converts the JSON element and calls the public setter, so
        // values read from the file get the same clamping. This block must stay below the GETTERS
        // and SETTERS declarations, because static initializers run in textual order and the maps
        // would still be null here otherwise.
        key("generation_enabled", () -> generationEnabled, e -> setGenerationEnabled(e.getAsBoolean()));
        key("radiation_chunk_rarity", () -> radiationChunkRarity, e -> setRadiationChunkRarity(e.getAsInt()));
        key("high_radiation_rarity", () -> highRadiationRarity, e -> setHighRadiationRarity(e.getAsInt()));
        key("max_overworld_radiation", () -> maxOverworldRadiation, e -> setMaxOverworldRadiation(e.getAsInt()));
        key("scan_radius_chunks", () -> playerScanRadiusChunks, e -> setPlayerScanRadiusChunks(e.getAsInt()));
        key("scan_interval_ticks", () -> scanIntervalTicks, e -> setScanIntervalTicks(e.getAsInt()));
        key("max_chunks_per_tick", () -> maxChunksPerTick, e -> setMaxChunksPerTick(e.getAsInt()));
        key("surface_patches_min", () -> surfacePatchesMin, e -> setSurfacePatchesMin(e.getAsInt()));
        key("surface_patches_max", () -> surfacePatchesMax, e -> setSurfacePatchesMax(e.getAsInt()));
        key("surface_patch_depth_min", () -> surfacePatchDepthMin, e -> setSurfacePatchDepthMin(e.getAsInt()));
        key("surface_patch_depth_max", () -> surfacePatchDepthMax, e -> setSurfacePatchDepthMax(e.getAsInt()));
        key("ore_count_min", () -> oreCountMin, e -> setOreCountMin(e.getAsInt()));
        key("ore_count_max", () -> oreCountMax, e -> setOreCountMax(e.getAsInt()));
        key("chest_count_min", () -> chestCountMin, e -> setChestCountMin(e.getAsInt()));
        key("chest_count_max", () -> chestCountMax, e -> setChestCountMax(e.getAsInt()));
        key("radiation_dirt_chance", () -> radiationDirtChance, e -> setRadiationDirtChance(e.getAsDouble()));
        key("pu_ore_chance", () -> puOreChance, e -> setPuOreChance(e.getAsDouble()));
        key("vanilla_ore_chance", () -> vanillaOreChance, e -> setVanillaOreChance(e.getAsDouble()));
        key("mixed_block_chance", () -> mixedBlockChance, e -> setMixedBlockChance(e.getAsDouble()));
        key("mining_radiation_enabled", () -> miningRadiationEnabled, e -> setMiningRadiationEnabled(e.getAsBoolean()));
        key("mining_window_ticks", () -> miningWindowTicks, e -> setMiningWindowTicks(e.getAsInt()));
        key("mining_threshold_big", () -> miningThresholdBig, e -> setMiningThresholdBig(e.getAsInt()));
        key("mining_threshold_huge", () -> miningThresholdHuge, e -> setMiningThresholdHuge(e.getAsInt()));
        key("mining_big_zone_radius", () -> miningBigZoneRadius, e -> setMiningBigZoneRadius(e.getAsInt()));
        key("mining_huge_zone_radius", () -> miningHugeZoneRadius, e -> setMiningHugeZoneRadius(e.getAsInt()));
        key("mining_big_trigger_chance", () -> miningBigTriggerChance, e -> setMiningBigTriggerChance(e.getAsDouble()));
        key("mining_huge_trigger_chance", () -> miningHugeTriggerChance, e -> setMiningHugeTriggerChance(e.getAsDouble()));
        key("mining_big_radiation_value", () -> miningBigRadiationValue, e -> setMiningBigRadiationValue(e.getAsInt()));
        key("mining_huge_radiation_value", () -> miningHugeRadiationValue, e -> setMiningHugeRadiationValue(e.getAsInt()));
        key("chunk_decay_rate", () -> chunkDecayRate, e -> setChunkDecayRate(e.getAsDouble()));
        key("chunk_decay_interval", () -> chunkDecayInterval, e -> setChunkDecayInterval(e.getAsInt()));
        // Defaults are assigned before load, so any key the file omits keeps its default value.
        resetToDefaults();
        // load needs the filled SETTERS map, so it must run after every key() call above.
        load();
    }

    /**
     * The class has static state only, so it is never instantiated.
     */
    private RadiationJsonConfig() {}

    /**
     * Reusing a name would overwrite both map entries in place, keeping the first entry's position
     * in the order.
     */
    private static void key(String name, Supplier<Object> getter, Consumer<JsonElement> setter) {
        GETTERS.put(name, getter);
        SETTERS.put(name, setter);
    }

    /**
     * Fields are assigned directly rather than through the setters; each default lies inside its
     * setter's range. Calling this neither writes the file nor syncs players.
     */
    public static void resetToDefaults() {
        generationEnabled = true;
        radiationChunkRarity = 200;
        highRadiationRarity = 2000;
        maxOverworldRadiation = 60;
        playerScanRadiusChunks = 4;
        scanIntervalTicks = 200;
        maxChunksPerTick = 2;
        surfacePatchesMin = 2;
        surfacePatchesMax = 6;
        surfacePatchDepthMin = 2;
        surfacePatchDepthMax = 6;
        oreCountMin = 2;
        oreCountMax = 6;
        chestCountMin = 0;
        chestCountMax = 1;
        radiationDirtChance = 0.6;
        puOreChance = 0.05;
        vanillaOreChance = 0.05;
        mixedBlockChance = 0.1;
        miningRadiationEnabled = true;
        miningWindowTicks = 1200;
        miningThresholdBig = 20;
        miningThresholdHuge = 40;
        miningBigZoneRadius = 8;
        miningHugeZoneRadius = 12;
        miningBigTriggerChance = 0.25;
        miningHugeTriggerChance = 0.5;
        miningBigRadiationValue = 20;
        miningHugeRadiationValue = 40;
        chunkDecayRate = 0.95;
        chunkDecayInterval = 6000;
    }

    /** Reads the external file if it exists; keys it does not name keep their value. */
    private static void load() {
        // With no file present, the values already set stay in place, and load does not create a
        // file.
        if (!Files.exists(CONFIG_PATH)) return;
        try (Reader in = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // A top-level value that is not a JSON object makes getAsJsonObject throw, and the
            // catch below handles it, so no key gets applied.
            JsonObject obj = JsonParser.parseReader(in).getAsJsonObject();
            // The loop walks the known keys, not the file's keys, so extra keys in the file are
            // ignored.
            for (Map.Entry<String, Consumer<JsonElement>> e : SETTERS.entrySet()) {
                // Out-of-range numbers are clamped by the setter, so "max_overworld_radiation":
                // 500 becomes 100. A value that cannot convert, such as "scan_interval_ticks":
                // "abc", throws and ends the loop: the keys before it in map order keep their file
                // values, and the later keys keep their defaults.
                if (obj.has(e.getKey())) e.getValue().accept(obj.get(e.getKey()));
            }
            Pu_Dragon.LOGGER.info("Loaded radiation config: {}", CONFIG_PATH);
        } catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so the class still finishes
            // initializing with whatever values were set by then.
            Pu_Dragon.LOGGER.warn("Reading radiation config {} failed: {}", CONFIG_PATH, e.getMessage());
        }
    }

    /** Writes the current values; needs no server, so the client of a single-player game may call it. */
    public static void saveExternal() {
        // A fresh object is built from the current field values, so keys the old file had but
        // GETTERS lacks are not kept.
        JsonObject obj = new JsonObject();
        GETTERS.forEach((name, getter) -> {
            Object v = getter.get();
            // Booleans are written as JSON booleans; every other getter returns an Integer or
            // Double, so the Number cast holds for them.
            if (v instanceof Boolean b) obj.addProperty(name, b);
            else obj.addProperty(name, (Number) v);
        });
        try {
            // Creates config/pu_dragon when it is missing and does nothing when it already exists.
            Files.createDirectories(CONFIG_PATH.getParent());
            // With default options, newBufferedWriter truncates an existing file, so the whole
            // file is replaced.
            try (Writer out = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(obj, out);
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller gets no signal that the write did not
            // happen.
            Pu_Dragon.LOGGER.warn("Writing radiation config {} failed: {}", CONFIG_PATH, e.getMessage());
        }
    }

    /** Sends the current values to every player; clients apply them to memory only. */
    public static void syncToAllPlayers() {
        try {
            // Any exception thrown while sending is logged and swallowed, so the caller goes on.
            PacketDistributor.sendToAllPlayers(RadiationConfigPayload.fromCurrent().asSync());
        } catch (Exception e) {
            Pu_Dragon.LOGGER.warn("Radiation config sync failed: {}", e.getMessage());
        }
    }

    /**
     * Caps at max, then raises to min: clamp(0, 1, 8) gives min(8, 0) = 0, then max(1, 0) = 1.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * A NaN input stays NaN, because Math.min and Math.max return NaN when either argument is NaN.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    public static boolean generationEnabled() { return generationEnabled; }
    /**
     * The boolean switches have no range, so they are stored as given.
     */
    public static void setGenerationEnabled(boolean v) { generationEnabled = v; }
    public static int radiationChunkRarity() { return radiationChunkRarity; }
    public static void setRadiationChunkRarity(int v) { radiationChunkRarity = clamp(v, 1, 100000); }
    public static int highRadiationRarity() { return highRadiationRarity; }
    public static void setHighRadiationRarity(int v) { highRadiationRarity = clamp(v, 1, 100000); }
    public static int maxOverworldRadiation() { return maxOverworldRadiation; }
    /**
     * Clamped to 3..100, so a file value of 0 is stored as 3.
     */
    public static void setMaxOverworldRadiation(int v) { maxOverworldRadiation = clamp(v, 3, 100); }
    public static int playerScanRadiusChunks() { return playerScanRadiusChunks; }
    /**
     * Clamped to 1..8 chunks.
     */
    public static void setPlayerScanRadiusChunks(int v) { playerScanRadiusChunks = clamp(v, 1, 8); }
    public static int scanIntervalTicks() { return scanIntervalTicks; }
    /**
     * At least 20 ticks; a file value of 5 becomes 20.
     */
    public static void setScanIntervalTicks(int v) { scanIntervalTicks = clamp(v, 20, 10000); }
    public static int maxChunksPerTick() { return maxChunksPerTick; }
    public static void setMaxChunksPerTick(int v) { maxChunksPerTick = clamp(v, 1, 64); }

    public static int surfacePatchesMin() { return surfacePatchesMin; }
    /**
     * Both mins here may be 0, while the matching max setters start at 1.
     */
    public static void setSurfacePatchesMin(int v) { surfacePatchesMin = clamp(v, 0, 64); }
    public static int surfacePatchesMax() { return surfacePatchesMax; }
    public static void setSurfacePatchesMax(int v) { surfacePatchesMax = clamp(v, 1, 64); }
    public static int surfacePatchDepthMin() { return surfacePatchDepthMin; }
    public static void setSurfacePatchDepthMin(int v) { surfacePatchDepthMin = clamp(v, 1, 128); }
    public static int surfacePatchDepthMax() { return surfacePatchDepthMax; }
    /**
     * Allows up to 256, while the depth min setter stops at 128.
     */
    public static void setSurfacePatchDepthMax(int v) { surfacePatchDepthMax = clamp(v, 1, 256); }
    public static int oreCountMin() { return oreCountMin; }
    public static void setOreCountMin(int v) { oreCountMin = clamp(v, 0, 128); }
    public static int oreCountMax() { return oreCountMax; }
    public static void setOreCountMax(int v) { oreCountMax = clamp(v, 1, 128); }
    public static int chestCountMin() { return chestCountMin; }
    public static void setChestCountMin(int v) { chestCountMin = clamp(v, 0, 32); }
    public static int chestCountMax() { return chestCountMax; }
    public static void setChestCountMax(int v) { chestCountMax = clamp(v, 1, 64); }
    public static double radiationDirtChance() { return radiationDirtChance; }
    public static void setRadiationDirtChance(double v) { radiationDirtChance = clamp(v, 0.0, 1.0); }
    public static double puOreChance() { return puOreChance; }
    public static void setPuOreChance(double v) { puOreChance = clamp(v, 0.0, 1.0); }
    public static double vanillaOreChance() { return vanillaOreChance; }
    public static void setVanillaOreChance(double v) { vanillaOreChance = clamp(v, 0.0, 1.0); }
    public static double mixedBlockChance() { return mixedBlockChance; }
    public static void setMixedBlockChance(double v) { mixedBlockChance = clamp(v, 0.0, 1.0); }

    public static boolean miningRadiationEnabled() { return miningRadiationEnabled; }
    public static void setMiningRadiationEnabled(boolean v) { miningRadiationEnabled = v; }
    public static int miningWindowTicks() { return miningWindowTicks; }
    public static void setMiningWindowTicks(int v) { miningWindowTicks = clamp(v, 1, 100000); }
    public static int miningThresholdBig() { return miningThresholdBig; }
    public static void setMiningThresholdBig(int v) { miningThresholdBig = clamp(v, 1, 10000); }
    public static int miningThresholdHuge() { return miningThresholdHuge; }
    public static void setMiningThresholdHuge(int v) { miningThresholdHuge = clamp(v, 1, 10000); }
    public static int miningBigZoneRadius() { return miningBigZoneRadius; }
    /**
     * The big zone radius is capped at 16 and the huge zone radius at 32.
     */
    public static void setMiningBigZoneRadius(int v) { miningBigZoneRadius = clamp(v, 1, 16); }
    public static int miningHugeZoneRadius() { return miningHugeZoneRadius; }
    public static void setMiningHugeZoneRadius(int v) { miningHugeZoneRadius = clamp(v, 1, 32); }
    public static double miningBigTriggerChance() { return miningBigTriggerChance; }
    public static void setMiningBigTriggerChance(double v) { miningBigTriggerChance = clamp(v, 0.0, 1.0); }
    public static double miningHugeTriggerChance() { return miningHugeTriggerChance; }
    public static void setMiningHugeTriggerChance(double v) { miningHugeTriggerChance = clamp(v, 0.0, 1.0); }
    public static int miningBigRadiationValue() { return miningBigRadiationValue; }
    public static void setMiningBigRadiationValue(int v) { miningBigRadiationValue = clamp(v, 1, 100); }
    public static int miningHugeRadiationValue() { return miningHugeRadiationValue; }
    /**
     * Both zone radiation values share the 1..100 range.
     */
    public static void setMiningHugeRadiationValue(int v) { miningHugeRadiationValue = clamp(v, 1, 100); }

    public static double chunkDecayRate() { return chunkDecayRate; }
    /**
     * Clamped to 0.0..1.0; the default is 0.95.
     */
    public static void setChunkDecayRate(double v) { chunkDecayRate = clamp(v, 0.0, 1.0); }
    public static int chunkDecayInterval() { return chunkDecayInterval; }
    /**
     * Clamped to 20..100000 ticks, with a default of 6000.
     */
    public static void setChunkDecayInterval(int v) { chunkDecayInterval = clamp(v, 20, 100000); }
}
