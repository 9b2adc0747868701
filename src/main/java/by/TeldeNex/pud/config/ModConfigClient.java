/*
 * Holds the client-side settings for effects, particles, HUD panels, quantum limits and boosting
 * as a NeoForge config spec, and mirrors each value into a public static field that other code
 * reads directly. The static block builds the spec. On load, and on reload when no HUD edit is
 * open, bake copies every spec value into the mirrors and turns the HUD layout lists into
 * seven-slot arrays. Edits go into the mirrors; saveClientConfig then writes them back through the
 * spec handles, saves the file, bakes again and reports effect visibility through ModNetwork.
 * While either editing flag is set, bake leaves the mirrors untouched.
 */
package by.TeldeNex.pud.config;

import by.TeldeNex.pud.network.ModNetwork;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigClient {

    /**
     * Assigned only at the end of the static block, after every handle below has been defined on
     * the same builder; saveClientConfig calls its save() to write the file.
     */
    public static final ModConfigSpec SPEC;
    public static final Logger LOGGER = LoggerFactory.getLogger("PuDragonClientConfig");

    /**
     * Handles into the spec, one per key. In this file bake reads them, saveClientConfig writes
     * them, and the reset methods ask them for their defaults.
     */
    static final ModConfigSpec.ConfigValue<Boolean> EFFECTS_MASTER_ENABLED;

    static final ModConfigSpec.ConfigValue<Boolean> SHOW_OTHER_PLAYER_EFFECTS;

    static final ModConfigSpec.ConfigValue<Boolean> SHOW_MY_EFFECTS_TO_OTHERS;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_LASER_GUIDANCE;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_LASER_SKY_BEAM;
    static final ModConfigSpec.ConfigValue<Boolean> RADIATION_NOISE_ENABLED;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_NUCLEAR_EXPLOSION;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_MAGIC_CIRCLE;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_DECAY_ZONE;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_RADIATION_AURA;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_CHARGE_WAVE_FX;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_RENDER_BEAM;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_RENDER_BREATH_PROJ;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_RENDER_GRAVITY_FIELD;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_RENDER_SHIELD;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_RENDER_WHITE_HOLE;

    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_WHITE_BREATH_BEAM;
    static final ModConfigSpec.ConfigValue<Boolean> EFFECT_PROJECTILE_LOCK_HUD;
    /**
     * Stored as a free string with default "standard"; the spec gives it no range or list of
     * allowed values.
     */
    static final ModConfigSpec.ConfigValue<String>  EFFECTS_QUALITY_PRESET;
    /**
     * Quality levels are integers that the spec declares with the range 0..3; the mirror fields
     * below start at the same defaults.
     */
    static final ModConfigSpec.ConfigValue<Integer> EFFECT_QUALITY_LASER;
    static final ModConfigSpec.ConfigValue<Integer> EFFECT_QUALITY_NUCLEAR_DENSITY;
    static final ModConfigSpec.ConfigValue<Integer> EFFECT_QUALITY_MAGIC_CIRCLE_SPEED;
    static final ModConfigSpec.ConfigValue<Integer> EFFECT_QUALITY_MAGIC_CIRCLE_GLOW;
    /**
     * These three performance levels are declared with the narrower range 0..2.
     */
    static final ModConfigSpec.ConfigValue<Integer> PARTICLE_DENSITY_MULTIPLIER;
    static final ModConfigSpec.ConfigValue<Integer> EFFECT_RENDER_DISTANCE;
    static final ModConfigSpec.ConfigValue<Integer> EXPLOSION_EFFECT_COMPLEXITY;
    static final ModConfigSpec.ConfigValue<Boolean> CAMERA_SHAKE_ENABLED;

    static final ModConfigSpec.ConfigValue<Boolean> RADIATION_PARTICLES_ENABLED;
    static final ModConfigSpec.ConfigValue<Double> PARTICLE_BLOCK_GLOW_CHANCE;
    static final ModConfigSpec.ConfigValue<Double> RADIATION_NOISE_SCALE;

    static final ModConfigSpec.ConfigValue<Double> PARTICLE_BLOCK_FUME_CHANCE;
    static final ModConfigSpec.ConfigValue<Double> PARTICLE_ITEM_GLOW_CHANCE;
    static final ModConfigSpec.ConfigValue<Integer> PARTICLE_INVENTORY_INTERVAL;

    static final ModConfigSpec.ConfigValue<Boolean> ENABLE_OVERLOAD_HUD;
    static final ModConfigSpec.ConfigValue<Boolean> SHOW_RENDER_MODE_INDICATOR;

    static final ModConfigSpec.ConfigValue<Integer> QUANTUM_MAX_DURATION;
    static final ModConfigSpec.ConfigValue<Integer> QUANTUM_MAX_STACKS;

    static final ModConfigSpec.ConfigValue<Boolean> ENABLE_DOUBLE_TAP_BOOST;

    static final ModConfigSpec.ConfigValue<Boolean> ENABLE_NUKE_REMOTE_VIEW;

    static final ModConfigSpec.ConfigValue<Boolean> HUD_SMART_PLACEMENT;

    static final ModConfigSpec.ConfigValue<Boolean> HUD_RESERVE_EFFECTS;

    static final ModConfigSpec.ConfigValue<String> HUD_MINIMAP_CORNER;

    /**
     * Written with its own save() call in saveClientConfig, in addition to the final SPEC.save().
     */
    static final ModConfigSpec.ConfigValue<String> CHANGELOG_SHOWN_VERSION;

    static final ModConfigSpec.ConfigValue<Boolean> CHANGELOG_PROMPT_DISABLED;

    /**
     * Each HUD layout key is stored as a list whose elements may be strings, numbers or booleans.
     * bake turns each list into a seven-element array with one slot per panel, and
     * saveClientConfig writes it back as strings.
     */
    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_OFF_X;
    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_OFF_Y;
    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_W;
    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_H;

    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_ANCHOR_RIGHT;

    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_HIDDEN;

    static final ModConfigSpec.ConfigValue<java.util.List<?>> HUD_OPACITY;

    /**
     * Mirrors read by the rest of the client. Their initializers only hold until the first bake; a
     * field without an initializer starts at false, 0 or 0.0 until then.
     */
    public static boolean effectsMasterEnabled;
    public static boolean effectLaserGuidance, effectLaserSkyBeam;
    public static boolean radiationNoiseEnabled = true;
    public static boolean showMyEffectsToOthers = true;
    public static boolean showOtherPlayerEffects = true;
    public static boolean effectNuclearExplosion = true;
    public static boolean effectMagicCircle = true;
    public static boolean effectDecayZone = true;
    public static boolean effectRadiationAura = true;
    public static boolean effectChargeWaveFx = false;

    public static boolean effectRenderBeam = true;
    public static boolean effectRenderBreathProj = true;
    public static boolean effectRenderGravityField = true;
    public static boolean effectRenderShield = true;
    public static boolean effectRenderWhiteHole = true;

    public static boolean effectWhiteBreathBeam = true;
    public static boolean effectProjectileLockHud = true;
    public static String effectsQualityPreset = "standard";
    public static int effectQualityLaser = 2;
    public static int effectQualityNuclearDensity = 2;
    public static int effectQualityMagicCircleSpeed = 1;
    public static int effectQualityMagicCircleGlow = 2;
    public static int particleDensityMultiplier = 2;
    public static int effectRenderDistance = 2;
    public static int explosionEffectComplexity = 2;
    public static boolean cameraShakeEnabled = true;

    public static boolean radiationParticlesEnabled;
    public static double particleBlockGlowChance, particleBlockFumeChance;
    public static double particleItemGlowChance;
    public static double radiationNoiseScale = 1.0;
    public static int particleInventoryInterval;

    public static boolean enableOverloadHUD, showRenderModeIndicator;
    public static int quantumMaxDuration, quantumMaxStacks;

    public static boolean enableDoubleTapBoost = true;
    public static boolean enableNukeRemoteView = true;

    public static boolean hudSmartPlacement = true;
    public static boolean hudReserveEffects = true;
    public static String hudMinimapCorner = "none";
    public static String changelogShownVersion = "";
    public static boolean changelogPromptDisabled = false;

    /**
     * Per-panel layout, indexed 0..6 and parallel across hudOffX, hudOffY, hudW, hudH,
     * hudAnchorRight, hudHidden and hudOpacity, so the same index means the same panel in each.
     * bake replaces these arrays with new ones, so a caller that cached an array reference keeps
     * its old contents.
     */
    public static int[] hudOffX   = {0, 10, 10, 0, 0,   0,  8};
    public static int[] hudOffY   = {56, 10, 10, 60, 56, 92, 8};
    public static int[] hudW      = {130, 120, 130, 110,  120, 222, 188};
    public static int[] hudH      = {60,  82, 126,  18, 20, 124, 120};
    public static boolean[] hudAnchorRight = {true, false, false, true, true, false, false};

    public static boolean[] hudHidden = {false, false, false, false, false, false, false};

    /**
     * Opacity percent per panel in 0..100; bake clamps stored values into that range after
     * parsing.
     */
    public static int[] hudOpacity = {100, 100, 100, 100, 100, 100, 100};

    /**
     * Returns one panel's opacity percent clamped to 0..100, so a value written straight into the
     * array outside that range still yields a usable percent. An index outside the array gives
     * 100, meaning fully opaque. Example: a stored 130 returns 100 and a stored -5 returns 0.
     */
    public static int hudOpacityPct(int idx) {
        if (idx < 0 || idx >= hudOpacity.length) return 100;
        return Math.max(0, Math.min(100, hudOpacity[idx]));
    }

    /**
     * Scales only the alpha byte of an ARGB color by the panel's opacity and leaves the RGB bytes
     * as they are.
     */
    public static int withHudOpacity(int argb, int idx) {
        // A color without alpha bits is treated as fully opaque before scaling
        if ((argb >>> 24) == 0) argb |= 0xFF000000;
        // Example: 0x00FF0000 at 50% first becomes 0xFFFF0000, then alpha is (int)(255 * 0.5) =
        // 127, giving 0x7FFF0000. The cast truncates, so 100% keeps 255 and 0% gives alpha 0.
        float f = hudOpacityPct(idx) / 100.0f;
        int a = (int)(((argb >>> 24) & 0xFF) * f);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Restores one panel slot to its default position and size, unhidden and at full opacity; an
     * index outside 0..6 changes nothing. Only memory changes, and saveClientConfig must follow
     * for the file to change.
     */
    public static void resetHudLayout(int i) {
        // These defaults repeat the field initializers above and the fallbacks passed in bake. All
        // three must change together, or a reset, a fresh start and a short stored list would give
        // different layouts.
        int[] dx   = {0, 10, 10, 0, 0, 0, 8};
        int[] dy   = {56, 10, 10, 60, 56, 92, 8};
        int[] dw   = {130, 120, 130, 110, 120, 222, 188};
        int[] dh   = {60,  82, 126,  18, 20, 124, 120};
        boolean[] da = {true, false, false, true, true, false, false};
        if (i < 0 || i >= dx.length) return;
        hudOffX[i] = dx[i]; hudOffY[i] = dy[i]; hudW[i] = dw[i]; hudH[i] = dh[i]; hudAnchorRight[i] = da[i];
        hudHidden[i] = false;

        hudOpacity[i] = 100;
    }

    /**
     * While true, both onReload and bake keep the in-memory values instead of reading the file.
     */
    public static boolean hudEditingInGui = false;

    /**
     * Has the same effect on bake as hudEditingInGui, but onReload does not test it, so a reload
     * still calls bake, which then returns early.
     */
    public static boolean guiEditingConfig = false;

    /**
     * A load always calls bake, which still applies its own check of the two editing flags.
     */
    public static void onLoad(ModConfigEvent.Loading event) { bake(); }
    /**
     * A reload skips bake while a HUD edit is open, so panel values being edited are not replaced
     * from the file.
     */
    public static void onReload(ModConfigEvent.Reloading event) {

        if (!hudEditingInGui) bake();
    }

    /**
     * Copies every spec value into its mirror field. Nothing happens while either editing flag is
     * set, so file values never replace values that are mid-edit. saveClientConfig also calls this
     * last, and it skips there too if a flag is still set.
     */
    public static void bake() {

        if (hudEditingInGui || guiEditingConfig) {
            LOGGER.debug("bake() skipped: config GUI editing in progress (keep in-memory values)");
            return;
        }
        effectsMasterEnabled = EFFECTS_MASTER_ENABLED.get();
        showOtherPlayerEffects = SHOW_OTHER_PLAYER_EFFECTS.get();
        showMyEffectsToOthers  = SHOW_MY_EFFECTS_TO_OTHERS.get();
        effectLaserGuidance = EFFECT_LASER_GUIDANCE.get();
        effectLaserSkyBeam = EFFECT_LASER_SKY_BEAM.get();
        radiationNoiseEnabled = RADIATION_NOISE_ENABLED.get();
        effectNuclearExplosion = EFFECT_NUCLEAR_EXPLOSION.get();
        effectMagicCircle = EFFECT_MAGIC_CIRCLE.get();
        effectDecayZone = EFFECT_DECAY_ZONE.get();
        effectRadiationAura = EFFECT_RADIATION_AURA.get();
        effectChargeWaveFx = EFFECT_CHARGE_WAVE_FX.get();
        effectRenderBeam = EFFECT_RENDER_BEAM.get();
        effectRenderBreathProj = EFFECT_RENDER_BREATH_PROJ.get();
        effectRenderGravityField = EFFECT_RENDER_GRAVITY_FIELD.get();
        effectRenderShield = EFFECT_RENDER_SHIELD.get();
        effectRenderWhiteHole = EFFECT_RENDER_WHITE_HOLE.get();

        effectWhiteBreathBeam = EFFECT_WHITE_BREATH_BEAM.get();
        effectProjectileLockHud = EFFECT_PROJECTILE_LOCK_HUD.get();
        effectsQualityPreset = EFFECTS_QUALITY_PRESET.get();
        effectQualityLaser = EFFECT_QUALITY_LASER.get();
        effectQualityNuclearDensity = EFFECT_QUALITY_NUCLEAR_DENSITY.get();
        effectQualityMagicCircleSpeed = EFFECT_QUALITY_MAGIC_CIRCLE_SPEED.get();
        effectQualityMagicCircleGlow = EFFECT_QUALITY_MAGIC_CIRCLE_GLOW.get();
        radiationParticlesEnabled = RADIATION_PARTICLES_ENABLED.get();
        particleBlockGlowChance = PARTICLE_BLOCK_GLOW_CHANCE.get();
        radiationNoiseScale = RADIATION_NOISE_SCALE.get();
        particleBlockFumeChance = PARTICLE_BLOCK_FUME_CHANCE.get();
        particleItemGlowChance = PARTICLE_ITEM_GLOW_CHANCE.get();
        particleInventoryInterval = PARTICLE_INVENTORY_INTERVAL.get();
        enableOverloadHUD = ENABLE_OVERLOAD_HUD.get();
        showRenderModeIndicator = SHOW_RENDER_MODE_INDICATOR.get();
        quantumMaxDuration = QUANTUM_MAX_DURATION.get();
        quantumMaxStacks = QUANTUM_MAX_STACKS.get();
        enableDoubleTapBoost = ENABLE_DOUBLE_TAP_BOOST.get();
        enableNukeRemoteView = ENABLE_NUKE_REMOTE_VIEW.get();
        hudSmartPlacement = HUD_SMART_PLACEMENT.get();
        hudReserveEffects = HUD_RESERVE_EFFECTS.get();
        hudMinimapCorner  = HUD_MINIMAP_CORNER.get();
        changelogShownVersion  = CHANGELOG_SHOWN_VERSION.get();
        changelogPromptDisabled = CHANGELOG_PROMPT_DISABLED.get();
        particleDensityMultiplier = PARTICLE_DENSITY_MULTIPLIER.get();
        effectRenderDistance = EFFECT_RENDER_DISTANCE.get();
        explosionEffectComplexity = EXPLOSION_EFFECT_COMPLEXITY.get();
        cameraShakeEnabled = CAMERA_SHAKE_ENABLED.get();

        // Each list is parsed into exactly seven slots, and slots missing from the stored list
        // come from the fallback. The spec's default lists hold five entries, so on a fresh file
        // slots 5 and 6 come from here, for example hudW[5] = 222 and hudW[6] = 188.
        hudOffX = parseHudIntList(HUD_OFF_X.get(),   new int[]{0, 10, 10, 0, 0, 0, 8}, 7);
        hudOffY = parseHudIntList(HUD_OFF_Y.get(),   new int[]{56, 10, 10, 60, 56, 92, 8}, 7);
        hudW    = parseHudIntList(HUD_W.get(),       new int[]{130, 120, 130, 110, 120, 222, 188}, 7);
        hudH    = parseHudIntList(HUD_H.get(),       new int[]{60, 82, 126,  18, 20, 124, 120}, 7);
        hudAnchorRight = parseHudBoolList(HUD_ANCHOR_RIGHT.get(), new boolean[]{true, false, false, true, true, false, false}, 7);
        hudHidden      = parseHudBoolList(HUD_HIDDEN.get(),        new boolean[]{false, false, false, false, false, false, false}, 7);
        hudOpacity     = parseHudIntList(HUD_OPACITY.get(),        new int[]{100, 100, 100, 100, 100, 100, 100}, 7);
        // The clamp follows parsing because the list validator accepts any number or text, so a
        // file value of 250 would otherwise stay in hudOpacity; here it becomes 100.
        for (int i = 0; i < hudOpacity.length; i++) hudOpacity[i] = Math.max(0, Math.min(100, hudOpacity[i]));
    }

    /**
     * Builds a size-length int array from a loosely typed list. Each index starts from the
     * fallback, then takes a Number through intValue, or parses any other non-null element's text
     * as a double; a parse failure keeps the fallback. Elements past size are ignored, and the
     * fallback must have at least size entries.
     */
    private static int[] parseHudIntList(java.util.List<?> raw, int[] fallback, int size) {
        int[] out = new int[size];
        for (int i = 0; i < size; i++) {
            int def = fallback[i];
            if (i < raw.size()) {
                Object e = raw.get(i);
                if (e instanceof Number n) def = n.intValue();
                else if (e != null) {
                    // Parsing as a double accepts both "12" and "12.7" and then truncates toward
                    // zero, so "12.7" gives 12 and "-3.9" gives -3. "abc" or a Boolean element
                    // fails to parse and keeps the fallback.
                    try { def = (int) Double.parseDouble(e.toString().trim()); } catch (Exception ignored) {}
                }
            }
            out[i] = def;
        }
        return out;
    }
    /**
     * Works like parseHudIntList, but for booleans. A Boolean element is used as it is, and a null
     * element keeps the fallback.
     */
    private static boolean[] parseHudBoolList(java.util.List<?> raw, boolean[] fallback, int size) {
        boolean[] out = new boolean[size];
        for (int i = 0; i < size; i++) {
            boolean def = fallback[i];
            if (i < raw.size()) {
                Object e = raw.get(i);
                if (e instanceof Boolean b) def = b;
                else if (e != null) {
                    String t = e.toString().trim();
                    // Only "true" in any case or exactly "1" count as true. So "TRUE" and the
                    // number 1 give true, while "yes", "0" and the number 1.0 (whose text is
                    // "1.0") give false.
                    def = t.equalsIgnoreCase("true") || t.equals("1");
                }
            }
            out[i] = def;
        }
        return out;
    }

    /**
     * Runs one write and logs, rather than rethrows, any failure under the given key. This way one
     * rejected value does not stop the remaining writes or the final SPEC.save().
     */
    private static void safeSet(String key, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            LOGGER.error("Client config save failed for key [{}]: {}", key, t.toString());
        }
    }

    /**
     * Writes numbers as strings, the same form the spec's default lists use. That lets the
     * post-save check in saveClientConfig compare equal lists as equal.
     */
    private static java.util.List<String> hudIntList(int[] arr) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (int v : arr) l.add(String.valueOf(v));
        return l;
    }

    /**
     * Writes the literal texts "true" and "false", which parseHudBoolList reads back to the same
     * values.
     */
    private static java.util.List<String> hudBoolList(boolean[] arr) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (boolean v : arr) l.add(v ? "true" : "false");
        return l;
    }

    /**
     * Pushes every mirror field back into the spec and writes the file. The order matters: all set
     * calls come first, then SPEC.save(), then a read-back check of some HUD lists, then bake so
     * the mirrors match what the spec holds, and last the visibility report.
     */
    public static void saveClientConfig() {
        safeSet("EFFECTS_MASTER_ENABLED", () -> EFFECTS_MASTER_ENABLED.set(effectsMasterEnabled));
        safeSet("SHOW_OTHER_PLAYER_EFFECTS", () -> SHOW_OTHER_PLAYER_EFFECTS.set(showOtherPlayerEffects));
        safeSet("SHOW_MY_EFFECTS_TO_OTHERS", () -> SHOW_MY_EFFECTS_TO_OTHERS.set(showMyEffectsToOthers));
        safeSet("EFFECT_LASER_GUIDANCE", () -> EFFECT_LASER_GUIDANCE.set(effectLaserGuidance));
        safeSet("EFFECT_LASER_SKY_BEAM", () -> EFFECT_LASER_SKY_BEAM.set(effectLaserSkyBeam));
        safeSet("RADIATION_NOISE_ENABLED", () -> RADIATION_NOISE_ENABLED.set(radiationNoiseEnabled));
        safeSet("EFFECT_NUCLEAR_EXPLOSION", () -> EFFECT_NUCLEAR_EXPLOSION.set(effectNuclearExplosion));
        safeSet("EFFECT_MAGIC_CIRCLE", () -> EFFECT_MAGIC_CIRCLE.set(effectMagicCircle));
        safeSet("EFFECT_DECAY_ZONE", () -> EFFECT_DECAY_ZONE.set(effectDecayZone));
        safeSet("EFFECT_RADIATION_AURA", () -> EFFECT_RADIATION_AURA.set(effectRadiationAura));
        safeSet("EFFECT_CHARGE_WAVE_FX", () -> EFFECT_CHARGE_WAVE_FX.set(effectChargeWaveFx));
        safeSet("EFFECT_RENDER_BEAM", () -> EFFECT_RENDER_BEAM.set(effectRenderBeam));
        safeSet("EFFECT_RENDER_BREATH_PROJ", () -> EFFECT_RENDER_BREATH_PROJ.set(effectRenderBreathProj));
        safeSet("EFFECT_RENDER_GRAVITY_FIELD", () -> EFFECT_RENDER_GRAVITY_FIELD.set(effectRenderGravityField));
        safeSet("EFFECT_RENDER_SHIELD", () -> EFFECT_RENDER_SHIELD.set(effectRenderShield));
        safeSet("EFFECT_RENDER_WHITE_HOLE", () -> EFFECT_RENDER_WHITE_HOLE.set(effectRenderWhiteHole));

        safeSet("EFFECT_WHITE_BREATH_BEAM", () -> EFFECT_WHITE_BREATH_BEAM.set(effectWhiteBreathBeam));
        safeSet("EFFECT_PROJECTILE_LOCK_HUD", () -> EFFECT_PROJECTILE_LOCK_HUD.set(effectProjectileLockHud));
        safeSet("EFFECTS_QUALITY_PRESET", () -> EFFECTS_QUALITY_PRESET.set(effectsQualityPreset));
        safeSet("EFFECT_QUALITY_LASER", () -> EFFECT_QUALITY_LASER.set(effectQualityLaser));
        safeSet("EFFECT_QUALITY_NUCLEAR_DENSITY", () -> EFFECT_QUALITY_NUCLEAR_DENSITY.set(effectQualityNuclearDensity));
        safeSet("EFFECT_QUALITY_MAGIC_CIRCLE_SPEED", () -> EFFECT_QUALITY_MAGIC_CIRCLE_SPEED.set(effectQualityMagicCircleSpeed));
        safeSet("EFFECT_QUALITY_MAGIC_CIRCLE_GLOW", () -> EFFECT_QUALITY_MAGIC_CIRCLE_GLOW.set(effectQualityMagicCircleGlow));
        safeSet("RADIATION_PARTICLES_ENABLED", () -> RADIATION_PARTICLES_ENABLED.set(radiationParticlesEnabled));
        safeSet("PARTICLE_BLOCK_GLOW_CHANCE", () -> PARTICLE_BLOCK_GLOW_CHANCE.set(particleBlockGlowChance));
        safeSet("RADIATION_NOISE_SCALE", () -> RADIATION_NOISE_SCALE.set(radiationNoiseScale));
        safeSet("PARTICLE_BLOCK_FUME_CHANCE", () -> PARTICLE_BLOCK_FUME_CHANCE.set(particleBlockFumeChance));
        safeSet("PARTICLE_ITEM_GLOW_CHANCE", () -> PARTICLE_ITEM_GLOW_CHANCE.set(particleItemGlowChance));
        safeSet("PARTICLE_INVENTORY_INTERVAL", () -> PARTICLE_INVENTORY_INTERVAL.set(particleInventoryInterval));
        safeSet("ENABLE_OVERLOAD_HUD", () -> ENABLE_OVERLOAD_HUD.set(enableOverloadHUD));
        safeSet("SHOW_RENDER_MODE_INDICATOR", () -> SHOW_RENDER_MODE_INDICATOR.set(showRenderModeIndicator));
        safeSet("QUANTUM_MAX_DURATION", () -> QUANTUM_MAX_DURATION.set(quantumMaxDuration));
        safeSet("QUANTUM_MAX_STACKS", () -> QUANTUM_MAX_STACKS.set(quantumMaxStacks));
        safeSet("ENABLE_DOUBLE_TAP_BOOST", () -> ENABLE_DOUBLE_TAP_BOOST.set(enableDoubleTapBoost));
        safeSet("ENABLE_NUKE_REMOTE_VIEW", () -> ENABLE_NUKE_REMOTE_VIEW.set(enableNukeRemoteView));

        safeSet("HUD_SMART_PLACEMENT", () -> HUD_SMART_PLACEMENT.set(hudSmartPlacement));
        safeSet("HUD_RESERVE_EFFECTS", () -> HUD_RESERVE_EFFECTS.set(hudReserveEffects));
        safeSet("HUD_MINIMAP_CORNER", () -> HUD_MINIMAP_CORNER.set(hudMinimapCorner));
        safeSet("CHANGELOG_SHOWN_VERSION", () -> CHANGELOG_SHOWN_VERSION.set(changelogShownVersion));
        safeSet("CHANGELOG_SHOWN_VERSION_SAVE", () -> CHANGELOG_SHOWN_VERSION.save());
        safeSet("CHANGELOG_PROMPT_DISABLED", () -> CHANGELOG_PROMPT_DISABLED.set(changelogPromptDisabled));
        safeSet("CHANGELOG_PROMPT_DISABLED_SAVE", () -> CHANGELOG_PROMPT_DISABLED.save());
        safeSet("PARTICLE_DENSITY_MULTIPLIER", () -> PARTICLE_DENSITY_MULTIPLIER.set(particleDensityMultiplier));
        safeSet("EFFECT_RENDER_DISTANCE", () -> EFFECT_RENDER_DISTANCE.set(effectRenderDistance));
        safeSet("EXPLOSION_EFFECT_COMPLEXITY", () -> EXPLOSION_EFFECT_COMPLEXITY.set(explosionEffectComplexity));
        safeSet("CAMERA_SHAKE_ENABLED", () -> CAMERA_SHAKE_ENABLED.set(cameraShakeEnabled));
        safeSet("HUD_OFF_X", () -> HUD_OFF_X.set(hudIntList(hudOffX)));
        safeSet("HUD_OFF_Y", () -> HUD_OFF_Y.set(hudIntList(hudOffY)));
        safeSet("HUD_W", () -> HUD_W.set(hudIntList(hudW)));
        safeSet("HUD_H", () -> HUD_H.set(hudIntList(hudH)));
        safeSet("HUD_ANCHOR_RIGHT", () -> HUD_ANCHOR_RIGHT.set(hudBoolList(hudAnchorRight)));
        safeSet("HUD_HIDDEN", () -> HUD_HIDDEN.set(hudBoolList(hudHidden)));
        safeSet("HUD_OPACITY", () -> HUD_OPACITY.set(hudIntList(hudOpacity)));
        // Flushes all the values set above to the config file in one save.
        SPEC.save();

        // Reads back three layout lists and warns if they differ from what was just written.
        // List.equals compares element by element, so the stored list must hold the same strings
        // in the same order. Any failure here is only logged, because the file has already been
        // saved.
        try {
            if (!HUD_OFF_X.get().equals(hudIntList(hudOffX)))
                LOGGER.warn("Post-save mismatch [hud_off_x]: expected={}, actual={}", hudIntList(hudOffX), HUD_OFF_X.get());
            if (!HUD_OFF_Y.get().equals(hudIntList(hudOffY)))
                LOGGER.warn("Post-save mismatch [hud_off_y]: expected={}, actual={}", hudIntList(hudOffY), HUD_OFF_Y.get());
            if (!HUD_HIDDEN.get().equals(hudBoolList(hudHidden)))
                LOGGER.warn("Post-save mismatch [hud_hidden]: actual={}", HUD_HIDDEN.get());
        } catch (Throwable t) {
            LOGGER.warn("Post-save self-check failed: {}", t.toString());
        }
        // Re-reads the spec so normalization such as opacity clamping and seven-slot padding
        // reaches the mirrors; this is skipped if an editing flag is still set.
        bake();

        try {
            // Sends true only when both the master switch and the show-to-others option are on;
            // for example, master on with show-to-others off sends false. A failure is logged at
            // debug level and does not undo the save.
            ModNetwork.sendEffectVisibility(effectsMasterEnabled && showMyEffectsToOthers);
        } catch (Throwable t) {
            LOGGER.debug("特效可见性上报失败: {}", t.getMessage());
        }
        LOGGER.info("Client config saved from GUI");
    }

    /**
     * Resets the mirrors of one settings group to their spec defaults without touching the file;
     * saveClientConfig must be called to persist the change. An unknown category matches no case
     * and changes nothing, and a null category makes the switch throw NullPointerException.
     */
    public static void resetClientCategoryDefaults(String category) {
        switch (category) {

            case "visual" -> {
                radiationParticlesEnabled = RADIATION_PARTICLES_ENABLED.getDefault();
                particleBlockGlowChance = PARTICLE_BLOCK_GLOW_CHANCE.getDefault();
                particleBlockFumeChance = PARTICLE_BLOCK_FUME_CHANCE.getDefault();
                particleItemGlowChance = PARTICLE_ITEM_GLOW_CHANCE.getDefault();
                particleInventoryInterval = PARTICLE_INVENTORY_INTERVAL.getDefault();
                enableDoubleTapBoost = ENABLE_DOUBLE_TAP_BOOST.getDefault();
            }

            case "hud" -> {
                enableOverloadHUD = ENABLE_OVERLOAD_HUD.getDefault();
                showRenderModeIndicator = SHOW_RENDER_MODE_INDICATOR.getDefault();
                effectProjectileLockHud = EFFECT_PROJECTILE_LOCK_HUD.getDefault();

                hudSmartPlacement = HUD_SMART_PLACEMENT.getDefault();
                hudReserveEffects = HUD_RESERVE_EFFECTS.getDefault();
                hudMinimapCorner  = HUD_MINIMAP_CORNER.getDefault();
                // The hud group also restores all seven panel slots through resetHudLayout,
                // including their hidden state and opacity.
                for (int i = 0; i < 7; i++) resetHudLayout(i);
            }

            case "quantum" -> {
                quantumMaxDuration = QUANTUM_MAX_DURATION.getDefault();
                quantumMaxStacks = QUANTUM_MAX_STACKS.getDefault();
            }

            // The quality preset and the four quality levels are reset both here and under
            // effects, so resetting either group sets them back.
            case "performance" -> {
                particleDensityMultiplier = PARTICLE_DENSITY_MULTIPLIER.getDefault();
                effectRenderDistance = EFFECT_RENDER_DISTANCE.getDefault();
                explosionEffectComplexity = EXPLOSION_EFFECT_COMPLEXITY.getDefault();
                cameraShakeEnabled = CAMERA_SHAKE_ENABLED.getDefault();
                effectsQualityPreset = EFFECTS_QUALITY_PRESET.getDefault();
                effectQualityLaser = EFFECT_QUALITY_LASER.getDefault();
                effectQualityNuclearDensity = EFFECT_QUALITY_NUCLEAR_DENSITY.getDefault();
                effectQualityMagicCircleSpeed = EFFECT_QUALITY_MAGIC_CIRCLE_SPEED.getDefault();
                effectQualityMagicCircleGlow = EFFECT_QUALITY_MAGIC_CIRCLE_GLOW.getDefault();
            }

            case "effects" -> {
                effectsMasterEnabled = EFFECTS_MASTER_ENABLED.getDefault();
                effectLaserGuidance = EFFECT_LASER_GUIDANCE.getDefault();
                effectLaserSkyBeam = EFFECT_LASER_SKY_BEAM.getDefault();
                radiationNoiseEnabled = RADIATION_NOISE_ENABLED.getDefault();
                effectNuclearExplosion = EFFECT_NUCLEAR_EXPLOSION.getDefault();
                effectMagicCircle = EFFECT_MAGIC_CIRCLE.getDefault();
                effectDecayZone = EFFECT_DECAY_ZONE.getDefault();
                effectRadiationAura = EFFECT_RADIATION_AURA.getDefault();

                showOtherPlayerEffects  = SHOW_OTHER_PLAYER_EFFECTS.getDefault();
                showMyEffectsToOthers   = SHOW_MY_EFFECTS_TO_OTHERS.getDefault();
                effectRenderBeam = EFFECT_RENDER_BEAM.getDefault();
                effectRenderBreathProj = EFFECT_RENDER_BREATH_PROJ.getDefault();
                effectRenderGravityField = EFFECT_RENDER_GRAVITY_FIELD.getDefault();
                effectRenderShield = EFFECT_RENDER_SHIELD.getDefault();
                effectRenderWhiteHole = EFFECT_RENDER_WHITE_HOLE.getDefault();

                effectsQualityPreset = EFFECTS_QUALITY_PRESET.getDefault();
                effectQualityLaser = EFFECT_QUALITY_LASER.getDefault();
                effectQualityNuclearDensity = EFFECT_QUALITY_NUCLEAR_DENSITY.getDefault();
                effectQualityMagicCircleSpeed = EFFECT_QUALITY_MAGIC_CIRCLE_SPEED.getDefault();
                effectQualityMagicCircleGlow = EFFECT_QUALITY_MAGIC_CIRCLE_GLOW.getDefault();
            }
        }
    }

    /**
     * Resets the mirrors of every group in memory, including all seven HUD panel slots. As with
     * the category reset, nothing is written until saveClientConfig runs. The changelog values are
     * not touched here, so the record of shown versions survives a full reset.
     */
    public static void resetAllDefaults() {
        effectsMasterEnabled = EFFECTS_MASTER_ENABLED.getDefault();
        effectLaserGuidance = EFFECT_LASER_GUIDANCE.getDefault();
        effectLaserSkyBeam = EFFECT_LASER_SKY_BEAM.getDefault();
        radiationNoiseEnabled = RADIATION_NOISE_ENABLED.getDefault();
        effectNuclearExplosion = EFFECT_NUCLEAR_EXPLOSION.getDefault();
        effectMagicCircle = EFFECT_MAGIC_CIRCLE.getDefault();
        effectDecayZone = EFFECT_DECAY_ZONE.getDefault();
        effectRadiationAura = EFFECT_RADIATION_AURA.getDefault();
        effectChargeWaveFx = EFFECT_CHARGE_WAVE_FX.getDefault();
        effectRenderBeam = EFFECT_RENDER_BEAM.getDefault();
        effectRenderBreathProj = EFFECT_RENDER_BREATH_PROJ.getDefault();
        effectRenderGravityField = EFFECT_RENDER_GRAVITY_FIELD.getDefault();
        effectRenderShield = EFFECT_RENDER_SHIELD.getDefault();
        effectRenderWhiteHole = EFFECT_RENDER_WHITE_HOLE.getDefault();
        effectWhiteBreathBeam = EFFECT_WHITE_BREATH_BEAM.getDefault();
        radiationNoiseScale = RADIATION_NOISE_SCALE.getDefault();
        showOtherPlayerEffects = SHOW_OTHER_PLAYER_EFFECTS.getDefault();
        showMyEffectsToOthers  = SHOW_MY_EFFECTS_TO_OTHERS.getDefault();
        effectsQualityPreset = EFFECTS_QUALITY_PRESET.getDefault();
        effectQualityLaser = EFFECT_QUALITY_LASER.getDefault();
        effectQualityNuclearDensity = EFFECT_QUALITY_NUCLEAR_DENSITY.getDefault();
        effectQualityMagicCircleSpeed = EFFECT_QUALITY_MAGIC_CIRCLE_SPEED.getDefault();
        effectQualityMagicCircleGlow = EFFECT_QUALITY_MAGIC_CIRCLE_GLOW.getDefault();

        radiationParticlesEnabled = RADIATION_PARTICLES_ENABLED.getDefault();
        particleBlockGlowChance = PARTICLE_BLOCK_GLOW_CHANCE.getDefault();
        particleBlockFumeChance = PARTICLE_BLOCK_FUME_CHANCE.getDefault();
        particleItemGlowChance = PARTICLE_ITEM_GLOW_CHANCE.getDefault();
        particleInventoryInterval = PARTICLE_INVENTORY_INTERVAL.getDefault();
        enableOverloadHUD = ENABLE_OVERLOAD_HUD.getDefault();
        showRenderModeIndicator = SHOW_RENDER_MODE_INDICATOR.getDefault();
        effectProjectileLockHud = EFFECT_PROJECTILE_LOCK_HUD.getDefault();

        quantumMaxDuration = QUANTUM_MAX_DURATION.getDefault();
        quantumMaxStacks = QUANTUM_MAX_STACKS.getDefault();
        enableDoubleTapBoost = ENABLE_DOUBLE_TAP_BOOST.getDefault();
        hudSmartPlacement = HUD_SMART_PLACEMENT.getDefault();
        hudReserveEffects = HUD_RESERVE_EFFECTS.getDefault();
        hudMinimapCorner  = HUD_MINIMAP_CORNER.getDefault();
        particleDensityMultiplier = PARTICLE_DENSITY_MULTIPLIER.getDefault();
        effectRenderDistance = EFFECT_RENDER_DISTANCE.getDefault();
        explosionEffectComplexity = EXPLOSION_EFFECT_COMPLEXITY.getDefault();
        cameraShakeEnabled = CAMERA_SHAKE_ENABLED.getDefault();
        for (int i = 0; i < 7; i++) resetHudLayout(i);
    }

    static {
        // Builds the spec section by section. Each push opens a named group that holds the keys
        // defined until its matching pop, so every push needs its pop before build. The field
        // initializers above have already run by now, because static initializers run in textual
        // order.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("visual_effects");
        EFFECTS_MASTER_ENABLED = b
                .comment("特效总开关")
                .define("effects_master_enabled", true);
        SHOW_OTHER_PLAYER_EFFECTS = b
                .comment("显示其他玩家特效")
                .define("show_other_player_effects", true);
        SHOW_MY_EFFECTS_TO_OTHERS = b
                .comment("我的特效展示给其他玩家（关闭后本地仍可见自己的特效，但联机其他玩家看不到；与总开关独立）")
                .define("show_my_effects_to_others", true);
        EFFECT_LASER_GUIDANCE = b
                .comment("激光制导特效")
                .define("effect_laser_guidance", true);
        EFFECT_LASER_SKY_BEAM = b
                .comment("激光制导·天降光柱")
                .define("effect_laser_sky_beam", true);
        RADIATION_NOISE_ENABLED = b
                .comment("辐射屏幕噪点特效（自研：进入辐射区块/背包含放射性/靠近放射掉落物/受辐射攻击时屏幕出现白色噪点）")
                .define("radiation_noise_enabled", true);
        EFFECT_NUCLEAR_EXPLOSION = b
                .comment("核爆特效")
                .define("effect_nuclear_explosion", true);
        EFFECT_MAGIC_CIRCLE = b
                .comment("魔法阵特效")
                .define("effect_magic_circle", true);
        EFFECT_DECAY_ZONE = b
                .comment("辐射衰变区域特效")
                .define("effect_decay_zone", true);
        EFFECT_RADIATION_AURA = b
                .comment("辐射光环特效")
                .define("effect_radiation_aura", true);
        EFFECT_CHARGE_WAVE_FX = b
                .comment("蓄力圈光波着色器特效（默认关闭）：蓄力技能时圆圈内的光波/球状光晕。开启需配合 effectChargeFx")
                .define("effect_charge_wave_fx", false);
        EFFECT_RENDER_BEAM = b
                .comment("光束实体渲染")
                .define("effect_render_beam", true);
        EFFECT_RENDER_BREATH_PROJ = b
                .comment("吐息弹幕渲染")
                .define("effect_render_breath_proj", true);
        EFFECT_RENDER_GRAVITY_FIELD = b
                .comment("引力场渲染")
                .define("effect_render_gravity_field", true);
        EFFECT_RENDER_SHIELD = b
                .comment("护盾渲染")
                .define("effect_render_shield", true);
        EFFECT_RENDER_WHITE_HOLE = b
                .comment("白洞扭曲渲染")
                .define("effect_render_white_hole", true);

        EFFECT_WHITE_BREATH_BEAM = b
                .comment("炽白吐息光束渲染")
                .define("effect_white_breath_beam", true);
        b.pop();

        b.push("visual_effects_quality");
        EFFECTS_QUALITY_PRESET = b
                .comment("质量预设")
                .define("effects_quality_preset", "standard");
        // defineInRange declares 0..3 as the accepted range, with a default of 2 that matches the
        // mirror's initializer.
        EFFECT_QUALITY_LASER = b
                .comment("激光精细度")
                .defineInRange("effect_quality_laser", 2, 0, 3);
        EFFECT_QUALITY_NUCLEAR_DENSITY = b
                .comment("核爆粒子密度")
                .defineInRange("effect_quality_nuclear_density", 2, 0, 3);
        EFFECT_QUALITY_MAGIC_CIRCLE_SPEED = b
                .comment("魔法阵旋转速度")
                .defineInRange("effect_quality_magic_circle_speed", 1, 0, 3);
        EFFECT_QUALITY_MAGIC_CIRCLE_GLOW = b
                .comment("魔法阵发光强度")
                .defineInRange("effect_quality_magic_circle_glow", 2, 0, 3);
        b.pop();

        b.push("performance");
        // The performance levels are declared with the range 0..2 and a default of 2, the top of
        // that range.
        PARTICLE_DENSITY_MULTIPLIER = b
                .comment("粒子整体密度")
                .defineInRange("particle_density_multiplier", 2, 0, 2);
        EFFECT_RENDER_DISTANCE = b
                .comment("特效渲染距离")
                .defineInRange("effect_render_distance", 2, 0, 2);
        EXPLOSION_EFFECT_COMPLEXITY = b
                .comment("爆炸特效复杂度")
                .defineInRange("explosion_effect_complexity", 2, 0, 2);
        CAMERA_SHAKE_ENABLED = b
                .comment("启用镜头震动")
                .define("camera_shake_enabled", true);
        b.pop();

        b.push("particles");
        // The key is just "enabled"; it is made distinct by the particles group it sits in.
        RADIATION_PARTICLES_ENABLED = b
                .comment("启用粒子")
                .define("enabled", true);
        PARTICLE_BLOCK_GLOW_CHANCE = b
                .comment("方块辉光概率")
                .defineInRange("block_glow_chance", 0.15, 0.0, 1.0);
        // Declared range 0.0..2.0 with default 1.0, matching the mirror's initializer.
        RADIATION_NOISE_SCALE = b
                .comment("辐射噪点强度倍率（0=关闭，1=按辐射值）")
                .defineInRange("radiation_noise_scale", 1.0, 0.0, 2.0);
        PARTICLE_BLOCK_FUME_CHANCE = b
                .comment("方块烟雾概率")
                .defineInRange("block_fume_chance", 0.1, 0.0, 1.0);
        PARTICLE_ITEM_GLOW_CHANCE = b
                .comment("物品辉光概率")
                .defineInRange("item_glow_chance", 0.2, 0.0, 1.0);
        // Declared range 1..200 with default 20, so the interval is never zero.
        PARTICLE_INVENTORY_INTERVAL = b
                .comment("背包粒子间隔")
                .defineInRange("inventory_interval", 20, 1, 200);
        b.pop();

        b.push("hud");
        ENABLE_OVERLOAD_HUD = b
                .comment("启用超载HUD")
                .define("enable_overload_hud", true);
        SHOW_RENDER_MODE_INDICATOR = b
                .comment("显示渲染模式指示器")
                .define("show_render_mode_indicator", false);
        EFFECT_PROJECTILE_LOCK_HUD = b
                .comment("投射击火控锁定HUD（黄/红锁定框与离屏箭头）")
                .define("effect_projectile_lock_hud", true);
        b.pop();

        b.push("quantum");
        // Duration is declared within 10..600 with default 300; stacks below are declared within
        // 1..10 with default 5.
        QUANTUM_MAX_DURATION = b
                .comment("量子化最大时长")
                .defineInRange("max_duration", 300, 10, 600);
        QUANTUM_MAX_STACKS = b
                .comment("量子化最大堆叠")
                .defineInRange("max_stacks", 5, 1, 10);
        b.pop();

        b.push("boost");
        ENABLE_DOUBLE_TAP_BOOST = b
                .comment("允许双击W键冲刺加速")
                .define("enable_double_tap_boost", true);
        ENABLE_NUKE_REMOTE_VIEW = b
                .comment("战术核弹发射后把视角切到弹体，可实时控制航向与速度（默认开启）")
                .define("enable_nuke_remote_view", true);
        b.pop();

        b.push("hud_layout");
        HUD_SMART_PLACEMENT = b
                .comment("HUD智能避让：自动检测重叠并调整位置（默认开启）")
                .define("hud_smart_placement", true);
        HUD_RESERVE_EFFECTS = b
                .comment("为原版状态效果图标预留右上角空间，避免本模组HUD与其重叠")
                .define("hud_reserve_effects", true);
        HUD_MINIMAP_CORNER = b
                .comment("预留小地图角位（none/left/right/left_bottom/right_bottom）")
                .define("hud_minimap_corner", "none");
        CHANGELOG_SHOWN_VERSION = b
                .comment("已自动展示过更新日志的模组版本（内部状态）")
                .define("changelog_shown_version", "");
        CHANGELOG_PROMPT_DISABLED = b
                .comment("不再自动弹出更新日志（勾选后仅在手动点击时查看）")
                .define("changelog_prompt_disabled", false);
        // The element validator accepts strings, numbers and booleans, which is why the parsers in
        // bake handle all three. Each default list has five string entries, while the mirrored
        // arrays have seven.
        HUD_OFF_X = b.comment("HUD 手动布局：各面板距屏幕边缘的 X 偏移（数组，按面板顺序）")
                .defineList("hud_off_x",   java.util.List.of("0","10","10","0","0"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        HUD_OFF_Y = b.comment("HUD 手动布局：各面板距屏幕顶部的 Y 偏移（数组）")
                .defineList("hud_off_y",   java.util.List.of("56","10","10","60","56"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        HUD_W = b.comment("HUD 手动布局：各面板宽度（数组）")
                .defineList("hud_w",       java.util.List.of("130","120","130","110","120"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        HUD_H = b.comment("HUD 手动布局：各面板高度（数组）")
                .defineList("hud_h",       java.util.List.of("60","82","126","18","20"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        HUD_ANCHOR_RIGHT = b.comment("HUD 手动布局：各面板是否锚定右侧（数组，true/false）")
                .defineList("hud_anchor_right", java.util.List.of("true","false","false","true","true"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        HUD_HIDDEN = b.comment("HUD 手动布局：各面板是否隐藏（数组，true/false）")
                .defineList("hud_hidden", java.util.List.of("false","false","false","false","false"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        HUD_OPACITY = b.comment("HUD 手动布局：各面板不透明度（0-100，数组）")
                .defineList("hud_opacity", java.util.List.of("100","100","100","100","100"), o -> o instanceof String || o instanceof Number || o instanceof Boolean);
        b.pop();

        // SPEC is assigned last, so every handle defined above already belongs to it.
        SPEC = b.build();
    }
}
