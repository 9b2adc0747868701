/*
 * Carries a copy of the ModConfig settings as private instance fields, each read through a plain
 * accessor. Building from the config, encoding and decoding all walk one field list from fields():
 * instance fields of the concrete class and its superclasses up to this one, base fields first,
 * each class's own sorted by name. copyFromConfig reads the public static ModConfig field with the
 * same name into each field, and the codec writes each value by its declared type, then reads the
 * values back into a fresh instance from a factory. A new field therefore needs a matching
 * ModConfig field, and it changes the wire layout for both sides at once.
 */
package by.TeldeNex.pud.network;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server config snapshot (server to client). Each field matches the ModConfig static field of the
 * same name and type, so fromCurrent and the codec work by reflection over the fields;
 * ConfigEditPayload inherits the same set.
 */
public class ConfigSyncPayload implements CustomPacketPayload {

    public static final Identifier ID = Pu_Dragon.res("config_sync");
    public static final Type<ConfigSyncPayload> TYPE = new Type<>(ID);
    /**
     * Built through codec with this class's constructor, so decoding starts from an empty
     * ConfigSyncPayload and fills it one field at a time.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncPayload> STREAM_CODEC = codec(ConfigSyncPayload::new);

    // Declared in the order the ModNetwork handlers read them
    private double nuclearBlastRadius;
    private double nuclearBlastExplosionPower;
    private boolean nuclearBlastBreakBlocks;
    private double nuclearBlastRadiationDamage;
    private double nuclearBlastFireDamage;
    private int nuclearBlastBlockCleanupBatchSize;
    private boolean flightEnabledNewborn;
    private double flightSpeedNewborn;
    private boolean whiteHoleBlockDestruction;
    private double growthSpeedMultiplier;
    private double manaRegenBase;
    private boolean radiationDamageEnabled;
    private boolean radiationAffectsPlayers;
    private int radiationBaseEnv;
    private int radiationBlockScanRadius;
    private double radiationBaseBlockDamage;
    private int quantumMaxDuration;
    private int quantumMaxStacks;
    private boolean nuclearBlastSpawnFire;
    private boolean laserBreakBlocks;
    private boolean skillBlockDestruction;
    private double radiationBaseItemDamage;
    private double radiationMaxDamagePerTick;
    private int radiationCheckInterval;
    private boolean highSpeedDamageEnabled;
    private double highSpeedDamageThreshold;
    private double highSpeedDamageMultiplier;
    private double highSpeedDamageRadius;
    private int highSpeedDamageInterval;
    private double forestDragonRadiationResistance;
    private double seaDragonRadiationResistance;
    private double caveDragonRadiationResistance;
    private boolean effectChargeFx;
    private boolean effectCastFx;
    private boolean effectBreathFx;
    private boolean effectSkillHitFx;
    private boolean effectPassiveFx;
    private boolean effectWhiteHoleFx;
    private boolean effectDecayFx;
    private boolean effectProjectileFx;
    private boolean effectGravityFx;
    private boolean effectReflectFx;
    private boolean effectMiscFx;
    private double radiationDamageRadius;
    private boolean mekanismPushRadiation;
    private double mekanismPushScale;
    private boolean mekanismGearProtection;
    private double mekanismSuitReduction;
    private double nuclearRadiationSuitReduction;
    private double createNuclearSuitReduction;
    private boolean blastPhysicsEnabled;
    private boolean effectsMasterEnabled;
    private boolean nuclearBlastPhase2EffectsEnabled;
    private boolean tacticalNukePhase2EffectsEnabled;
    private boolean serverNotificationsEnabled;
    private int oreVeinSize;
    private int oreVeinsPerChunk;
    private int oreMaxHeight;
    private int oreMinHeight;
    private double oreAirExposureDiscard;
    /**
     * Arrays go on the wire as a VarInt length followed by each element, encoded by the element
     * type. The order in which fields are declared here does not set their wire order, because
     * fields() sorts them by name.
     */
    private int[] nuclearBlastRingRadii;
    private int[] nuclearBlastRingCounts;
    private float[] nuclearBlastRingPowers;
    private double[] growthStageThresholds;
    private double[] growthSpeedBonuses;
    private double[] growthFlightSpeedBonuses;
    private double[] growthArmorBonuses;
    private double[] growthArmorToughBonuses;
    private double[] growthReachBonuses;
    private double[] growthKnockbackBonuses;
    private double[] growthPenaltyResistBonuses;

    /**
     * Every field stays at its default (0, false, null array) until copyFromConfig or the decoder
     * fills it. It is protected so that ConfigEditPayload can extend the class.
     */
    protected ConfigSyncPayload() {}

    /** Snapshot of the current ModConfig values. */
    public static ConfigSyncPayload fromCurrent() { return copyFromConfig(new ConfigSyncPayload()); }

    /**
     * ConfigEditPayload overrides this, so each class is sent and routed under its own type.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public double nuclearBlastRadius() { return nuclearBlastRadius; }
    public double nuclearBlastExplosionPower() { return nuclearBlastExplosionPower; }
    public boolean nuclearBlastBreakBlocks() { return nuclearBlastBreakBlocks; }
    public double nuclearBlastRadiationDamage() { return nuclearBlastRadiationDamage; }
    public double nuclearBlastFireDamage() { return nuclearBlastFireDamage; }
    public int nuclearBlastBlockCleanupBatchSize() { return nuclearBlastBlockCleanupBatchSize; }
    public boolean flightEnabledNewborn() { return flightEnabledNewborn; }
    public double flightSpeedNewborn() { return flightSpeedNewborn; }
    public boolean whiteHoleBlockDestruction() { return whiteHoleBlockDestruction; }
    public double growthSpeedMultiplier() { return growthSpeedMultiplier; }
    public double manaRegenBase() { return manaRegenBase; }
    public boolean radiationDamageEnabled() { return radiationDamageEnabled; }
    public boolean radiationAffectsPlayers() { return radiationAffectsPlayers; }
    public int radiationBaseEnv() { return radiationBaseEnv; }
    public int radiationBlockScanRadius() { return radiationBlockScanRadius; }
    public double radiationBaseBlockDamage() { return radiationBaseBlockDamage; }
    public int quantumMaxDuration() { return quantumMaxDuration; }
    public int quantumMaxStacks() { return quantumMaxStacks; }
    public boolean nuclearBlastSpawnFire() { return nuclearBlastSpawnFire; }
    public boolean laserBreakBlocks() { return laserBreakBlocks; }
    public boolean skillBlockDestruction() { return skillBlockDestruction; }
    public double radiationBaseItemDamage() { return radiationBaseItemDamage; }
    public double radiationMaxDamagePerTick() { return radiationMaxDamagePerTick; }
    public int radiationCheckInterval() { return radiationCheckInterval; }
    public boolean highSpeedDamageEnabled() { return highSpeedDamageEnabled; }
    public double highSpeedDamageThreshold() { return highSpeedDamageThreshold; }
    public double highSpeedDamageMultiplier() { return highSpeedDamageMultiplier; }
    public double highSpeedDamageRadius() { return highSpeedDamageRadius; }
    public int highSpeedDamageInterval() { return highSpeedDamageInterval; }
    public double forestDragonRadiationResistance() { return forestDragonRadiationResistance; }
    public double seaDragonRadiationResistance() { return seaDragonRadiationResistance; }
    public double caveDragonRadiationResistance() { return caveDragonRadiationResistance; }
    public boolean effectChargeFx() { return effectChargeFx; }
    public boolean effectCastFx() { return effectCastFx; }
    public boolean effectBreathFx() { return effectBreathFx; }
    public boolean effectSkillHitFx() { return effectSkillHitFx; }
    public boolean effectPassiveFx() { return effectPassiveFx; }
    public boolean effectWhiteHoleFx() { return effectWhiteHoleFx; }
    public boolean effectDecayFx() { return effectDecayFx; }
    public boolean effectProjectileFx() { return effectProjectileFx; }
    public boolean effectGravityFx() { return effectGravityFx; }
    public boolean effectReflectFx() { return effectReflectFx; }
    public boolean effectMiscFx() { return effectMiscFx; }
    public double radiationDamageRadius() { return radiationDamageRadius; }
    public boolean mekanismPushRadiation() { return mekanismPushRadiation; }
    public double mekanismPushScale() { return mekanismPushScale; }
    public boolean mekanismGearProtection() { return mekanismGearProtection; }
    public double mekanismSuitReduction() { return mekanismSuitReduction; }
    public double nuclearRadiationSuitReduction() { return nuclearRadiationSuitReduction; }
    public double createNuclearSuitReduction() { return createNuclearSuitReduction; }
    public boolean blastPhysicsEnabled() { return blastPhysicsEnabled; }
    public boolean effectsMasterEnabled() { return effectsMasterEnabled; }
    public boolean nuclearBlastPhase2EffectsEnabled() { return nuclearBlastPhase2EffectsEnabled; }
    public boolean tacticalNukePhase2EffectsEnabled() { return tacticalNukePhase2EffectsEnabled; }
    public boolean serverNotificationsEnabled() { return serverNotificationsEnabled; }
    public int oreVeinSize() { return oreVeinSize; }
    public int oreVeinsPerChunk() { return oreVeinsPerChunk; }
    public int oreMaxHeight() { return oreMaxHeight; }
    public int oreMinHeight() { return oreMinHeight; }
    public double oreAirExposureDiscard() { return oreAirExposureDiscard; }
    /**
     * The array accessors return the payload's own array, not a copy, so a caller who changes an
     * element changes it in the payload.
     */
    public int[] nuclearBlastRingRadii() { return nuclearBlastRingRadii; }
    public int[] nuclearBlastRingCounts() { return nuclearBlastRingCounts; }
    public float[] nuclearBlastRingPowers() { return nuclearBlastRingPowers; }
    public double[] growthStageThresholds() { return growthStageThresholds; }
    public double[] growthSpeedBonuses() { return growthSpeedBonuses; }
    public double[] growthFlightSpeedBonuses() { return growthFlightSpeedBonuses; }
    public double[] growthArmorBonuses() { return growthArmorBonuses; }
    public double[] growthArmorToughBonuses() { return growthArmorToughBonuses; }
    public double[] growthReachBonuses() { return growthReachBonuses; }
    public double[] growthKnockbackBonuses() { return growthKnockbackBonuses; }
    public double[] growthPenaltyResistBonuses() { return growthPenaltyResistBonuses; }

    // ========== Reflective copy and codec, shared with ConfigEditPayload ==========

    static <P extends ConfigSyncPayload> P copyFromConfig(P p) {
        try {
            // getField finds only public fields, and get(null) reads a static value. set unboxes
            // that value into a primitive field or assigns an array directly. A missing name
            // throws NoSuchFieldException, and a value the field cannot take makes set throw
            // IllegalArgumentException, which this catch does not handle.
            for (Field f : fields(p.getClass())) f.set(p, ModConfig.class.getField(f.getName()).get(null));
        } catch (ReflectiveOperationException e) {
            // Wraps the cause, including access failures, into an unchecked exception, so a bad
            // field list fails when a payload is built.
            throw new IllegalStateException("ModConfig has no field for " + p.getClass().getSimpleName(), e);
        }
        // Returns the same instance it was given, so fromCurrent can create and fill a payload in
        // one expression.
        return p;
    }

    // Wire order: superclass fields first, then the subclass's, each sorted by name, so both
    // sides agree whatever order reflection lists them in.
    static <P extends ConfigSyncPayload> StreamCodec<RegistryFriendlyByteBuf, P> codec(Supplier<P> factory) {
        return StreamCodec.of(
            (buf, p) -> {
                try {
                    // getClass() gives the runtime class, so a ConfigEditPayload also writes its
                    // own radiationEffectsEnabled after all the inherited fields.
                    for (Field f : fields(p.getClass())) write(buf, f.getType(), f.get(p));
                } catch (IllegalAccessException e) {
                    // The encoder lambda cannot throw a checked exception, so the access error is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            },
            buf -> {
                // The field list comes from the class that this factory creates. That class must
                // match the class that wrote the bytes, or every value after the first difference
                // is read into the wrong field.
                P p = factory.get();
                try {
                    // read returns a boxed value or an array, and set unboxes or assigns it into
                    // the field.
                    for (Field f : fields(p.getClass())) f.set(p, read(buf, f.getType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return p;
            }
        );
    }

    /**
     * Builds a new list and sorts it on every call, so each copy, encode and decode repeats the
     * reflection.
     */
    private static List<Field> fields(Class<?> cls) {
        List<Field> out = new ArrayList<>();
        // The recursion climbs only until it reaches ConfigSyncPayload. The base fields are
        // therefore added first and a subclass's own fields after them.
        if (cls != ConfigSyncPayload.class) out.addAll(fields(cls.getSuperclass()));
        Field[] own = cls.getDeclaredFields();
        // Sorting uses String order. Within the base class, for example, effectBreathFx comes
        // before effectCastFx, and growthArmorBonuses comes before growthArmorToughBonuses.
        Arrays.sort(own, Comparator.comparing(Field::getName));
        for (Field f : own) {
            // TYPE, ID and STREAM_CODEC are static, not config values.
            if (Modifier.isStatic(f.getModifiers())) continue;
            // This is needed because every field is private. Without it, get and set throw
            // IllegalAccessException.
            f.setAccessible(true);
            out.add(f);
        }
        return out;
    }

    /**
     * Any type that is not an array, boolean, int or float is cast to Double. Fields can therefore
     * only be boolean, int, float, double, or arrays of these.
     */
    private static void write(RegistryFriendlyByteBuf buf, Class<?> t, Object v) {
        if (t.isArray()) {
            // Array.getLength needs a non-null array, so array fields must be filled before
            // encoding. A bare instance from the constructor has null arrays.
            int n = Array.getLength(v);
            // Example: an int[] {3, 5} is written as VarInt 2, then VarInt 3, then VarInt 5.
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) write(buf, t.getComponentType(), Array.get(v, i));
        } else if (t == boolean.class) buf.writeBoolean((Boolean) v);
        else if (t == int.class) buf.writeVarInt((Integer) v);
        else if (t == float.class) buf.writeFloat((Float) v);
        else buf.writeDouble((Double) v);
    }

    /**
     * Reads values in exactly the order and encoding that write uses.
     */
    private static Object read(RegistryFriendlyByteBuf buf, Class<?> t) {
        if (t.isArray()) {
            int n = buf.readVarInt();
            // Every element takes at least one byte on the wire.
            if (n < 0 || n > buf.readableBytes()) throw new IndexOutOfBoundsException("Bad array length " + n);
            // With a primitive component type this creates a primitive array, for example int[]
            // for int.class, which set can assign to the field directly.
            Object a = Array.newInstance(t.getComponentType(), n);
            for (int i = 0; i < n; i++) Array.set(a, i, read(buf, t.getComponentType()));
            return a;
        }
        if (t == boolean.class) return buf.readBoolean();
        if (t == int.class) return buf.readVarInt();
        if (t == float.class) return buf.readFloat();
        // Any other type is read as a double, matching the else branch in write.
        return buf.readDouble();
    }
}
