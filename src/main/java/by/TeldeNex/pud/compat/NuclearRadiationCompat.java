/*
 * Links this mod to the NuclearRadiation mod using only reflection and registry ids, and does
 * nothing unless that mod is loaded. The hazmat helpers read a player's four armor slots by item
 * id, count the suit pieces worn and turn that count into a protection fraction. Once per process,
 * on server start, it registers this mod's items and blocks as radiation sources. During damage
 * events it scales NR radiation damage for players who are not dragons. The chunk and player
 * helpers look up their reflective handles on first use, cache them in static fields, then write
 * or zero radiation values, and they swallow any failure so the call has no effect.
 */
package by.TeldeNex.pud.compat;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.radiation.RadiationEnchantHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Reflection-based bridge to NuclearRadiation. No static references to NR classes are made;
 * every entry point is guarded by {@link #present()}.
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class NuclearRadiationCompat {
    /**
     * This namespace is used three ways: for the loaded check, for matching hazmat item ids and
     * for building the NR damage type keys.
     */
    public static final String MODID = "nuclear_radiation";

    private NuclearRadiationCompat() {}

    /** Whether NuclearRadiation is loaded. Returns false if ModList is not available yet. */
    public static boolean present() {
        // The first null check stops a call made before the mod list exists from throwing.
        return ModList.get() != null && ModList.get().isLoaded(MODID);
    }

    // --- Hazmat suit pieces ---
    private static final List<String> GEAR_IDS = List.of("hazmat_helmet", "hazmat_chestplate", "hazmat_leggings", "hazmat_boots");
    /**
     * Only these four slots are scanned. A piece is not tied to a particular slot, so any hazmat
     * id counts in whichever of them it sits.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** True if {@code stack} is one of NR's four hazmat pieces. */
    public static boolean isProtectiveGear(ItemStack stack) {
        if (!present() || stack == null || stack.isEmpty()) return false;
        try {
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // The match uses the registry namespace and path instead of an NR item reference, so
            // no NR class needs to be loaded.
            return key != null && key.getNamespace().equals(MODID) && GEAR_IDS.contains(key.getPath());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** How many of the four NR hazmat pieces {@code player} wears. */
    public static int countGearPieces(Player player) {
        if (!present() || player == null) return 0;
        int n = 0;
        try {
            for (EquipmentSlot s : ARMOR_SLOTS) {
                // Each slot adds at most one, so the result is always between 0 and 4.
                if (isProtectiveGear(player.getItemBySlot(s))) n++;
            }
        } catch (Throwable ignored) {
            return 0;
        }
        return n;
    }

    /** True if the player wears the full NR hazmat set. */
    public static boolean wearsFullSet(Player player) {
        // The count can never exceed 4, so this is true only when all four slots hold hazmat
        // pieces.
        return present() && countGearPieces(player) >= 4;
    }

    /**
     * Radiation protection in [0..1] from the worn NR hazmat pieces.
     * A full set gives 1.0; partial sets give 25% per piece plus a small bonus, capped at 95%.
     */
    public static float getGearRadiationProtection(Player player) {
        if (!present() || player == null) return 0f;
        int count = countGearPieces(player);
        if (count <= 0) return 0f;
        if (count >= 4) return 1.0f;

        // Worked values: 1 piece gives 0.25. 2 pieces give 0.50 + 0.05 = 0.55. 3 pieces give 0.75
        // + 0.10 = 0.85.
        float base = (float) count * 0.25f; // 1 piece -> 25%, 3 pieces -> 75%
        float bonus = count >= 3 ? 0.10f : count >= 2 ? 0.05f : 0f;

        // For counts 1 to 3 the sum peaks at 0.85, so the 0.95 cap does not change any result
        // reached here.
        return Math.min(0.95f, base + bonus);
    }

    // --- Server started: register this mod's items and blocks as NR radiation sources, once ---
    private static boolean registered = false;

    /**
     * Fires after the server has fully started, when NR's binding API can be looked up through
     * reflection.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!present() || registered) return;
        // The flag is set before the try, so a failed attempt is not retried on a later server
        // start in the same process.
        registered = true;
        try {
            // Reflected so a real NR RadiationProfile is built without a compile-time NR dependency.
            Class<?> bindings = Class.forName("igentuman.nr.api.binding.Bindings");
            // Both lookups are static methods that take an id and a supplier of a profile. The
            // chosen Method is passed down, and that is what makes a registration an item binding
            // or a block binding.
            Method putItem = bindings.getMethod("putItem", Identifier.class, Supplier.class);
            Method putBlock = bindings.getMethod("putBlock", Identifier.class, Supplier.class);
            Class<?> profileCls = Class.forName("igentuman.nr.api.RadiationProfile");
            Class<?> isotopeStackCls = Class.forName("igentuman.nr.api.isotope.IsotopeStack");
            Class<?> isotopeCls = Class.forName("igentuman.nr.api.isotope.Isotope");
            // Each call has its own catch, so one bad isotope or id skips only that entry. The
            // outer catch here covers only the class and method lookups.
            registerItem(putItem, profileCls, isotopeStackCls, isotopeCls, "uranium_ingot", "u_238", 800.0);
            registerItem(putItem, profileCls, isotopeStackCls, isotopeCls, "raw_uranium", "u_238", 400.0);
            registerItem(putItem, profileCls, isotopeStackCls, isotopeCls, "radiation_ingot", "u_238", 1200.0);
            registerItem(putItem, profileCls, isotopeStackCls, isotopeCls, "plutonium_crystal", "pu_239", 2000.0);
            registerItem(putItem, profileCls, isotopeStackCls, isotopeCls, "uranium_ore", "u_238", 150.0);
            registerItem(putItem, profileCls, isotopeStackCls, isotopeCls, "deepslate_uranium_ore", "u_238", 150.0);
            // The ore paths are bound twice: as items at 150 and as blocks at 300, so the two
            // registries carry different amounts.
            registerBinding(putBlock, profileCls, isotopeStackCls, isotopeCls, "uranium_ore", "u_238", 300.0);
            registerBinding(putBlock, profileCls, isotopeStackCls, isotopeCls, "deepslate_uranium_ore", "u_238", 300.0);
            registerBinding(putBlock, profileCls, isotopeStackCls, isotopeCls, "radiation_ore", "u_238", 500.0);
            registerBinding(putBlock, profileCls, isotopeStackCls, isotopeCls, "radiation_dirt", "u_238", 200.0);
            registerBinding(putBlock, profileCls, isotopeStackCls, isotopeCls, "radiation_portal_frame", "u_238", 150.0);
        } catch (Throwable ignored) {
            // NR absent or its API differs; bindings are best-effort.
        }
    }

    /**
     * Only forwards to registerBinding with the item method, to make the call sites read clearly.
     */
    private static void registerItem(Method putItem, Class<?> profileCls, Class<?> isotopeStackCls,
                                     Class<?> isotopeCls, String itemPath, String isotope, double amount) {
        registerBinding(putItem, profileCls, isotopeStackCls, isotopeCls, itemPath, isotope, amount);
    }

    /**
     * Builds one profile holding a single isotope stack and hands NR a supplier for it. If the
     * isotope id is unknown, it returns without registering anything.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerBinding(Method putBinding, Class<?> profileCls, Class<?> isotopeStackCls,
                                        Class<?> isotopeCls, String idPath, String isotope, double amount) {
        try {
            Identifier id = Pu_Dragon.res(idPath);
            // Look up the isotope by id via IsotopeRegistry.get(String).
            Class<?> regCls = Class.forName("igentuman.nr.api.isotope.IsotopeRegistry");
            // The registry class and its get method are looked up again on every call, with no
            // caching.
            Method getIso = regCls.getMethod("get", String.class);
            Object iso = getIso.invoke(null, isotope);
            if (iso == null) return;
            // The stack is built from the isotope, the amount and a zero long, in that constructor
            // order.
            Object stack = isotopeStackCls.getConstructor(isotopeCls, double.class, long.class)
                    .newInstance(iso, amount, 0L);
            Object profile = profileCls.getConstructor().newInstance();
            Method put = profileCls.getMethod("put", isotopeStackCls);
            put.invoke(profile, stack);
            // The lambda captures a single profile instance, so every call to the supplier returns
            // that same object.
            Supplier<Object> sup = () -> profile;
            putBinding.invoke(null, id, sup);
        } catch (Throwable ignored) {
            // leave this binding unregistered.
        }
    }

    // --- NR radiation damage types ---
    private static final ResourceKey<DamageType> NR_RADIATION_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath(MODID, "radiation"));
    /**
     * The damage sources are matched by key alone, so if NR never registers these types the checks
     * simply return false.
     */
    private static final ResourceKey<DamageType> NR_LUNG_CANCER_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath(MODID, "lung_cancer"));

    /**
     * Reduce NR radiation damage to non-dragon players according to their radiation protection,
     * scaled by the nuclearRadiationSuitReduction config value.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // The cheap checks run first: NR loaded, a server-side player, not a dragon, and a
        // positive config value. Only then is the damage source inspected.
        if (!present()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (PlutoniumDragonEvents.isPlutoniumDragon(player)) return; // dragon gets full damage
        if (ModConfig.nuclearRadiationSuitReduction <= 0.0) return;

        // Only reduce actual NR radiation damage.
        boolean isRad;
        try {
            isRad = event.getSource().is(NR_RADIATION_DAMAGE) || event.getSource().is(NR_LUNG_CANCER_DAMAGE);
        } catch (Throwable t) {
            return;
        }
        if (!isRad) return;

        // The protection source is RadiationEnchantHelper, not getGearRadiationProtection above.
        float protection = RadiationEnchantHelper.getProtection(player);
        if (protection <= 0f) return;
        // Example: protection 0.85 with a config value of 0.5 gives 0.425, so 4 damage becomes
        // 2.3. The clamp keeps the multiplier at zero or above, so the damage never goes negative.
        float reduction = Math.min(1f, protection * (float) ModConfig.nuclearRadiationSuitReduction);
        if (reduction <= 0f) return;

        float dmg = event.getNewDamage();
        if (dmg <= 0f) return;
        // The Pre event's new damage is changed before it is applied, and other listeners may have
        // already altered it.
        event.setNewDamage(dmg * (1f - reduction));
    }

    // --- Player entity radiation attachment ---
    private static boolean ambientResolved = false;
    // entity-level references (used by resetPlayerAmbientRadiation)
    private static Method ambientSetSvh;
    private static Method ambientSetPerHour;
    /**
     * Filled once by resolveAmbientRefs. It stays null if NR's attachment field cannot be read.
     */
    private static AttachmentType<?> ambientEntRadType;

    /**
     * Write a u_238 sample proportional to {@code intensity} into the air slot of NR's
     * chunk-level {@code ChunkRadiationData}, creating the attachment if missing.
     * @param intensity values of 0 or less are ignored
     */
    public static void syncChunkRadiation(ServerLevel level, int chunkX, int chunkZ, int intensity) {
        // The arguments are chunk coordinates, not block coordinates.
        if (!present()) return;
        if (intensity <= 0) return;
        // Resolves the reflective handles on first use only. After that, the flag checked next
        // decides whether anything is written.
        resolveChunkBridge();
        if (!chunkBridgeOk) return;
        try {
            LevelChunk chunk = level.getChunk(chunkX, chunkZ);
            Object type = chunkRadiationTypeObj;
            Object data = null;
            // Raw casts are needed because the attachment type is only known as an Object. A
            // failed read is treated as absent.
            try { data = chunk.getData((AttachmentType) type); } catch (Throwable ignored) {}
            if (data == null) {
                Object empty = profileEmptyM.invoke(null);
                // A new attachment starts with three empty profiles and the level's current game
                // time.
                data = chunkDataCtor.newInstance(empty, empty, empty, level.getGameTime());
                chunk.setData((AttachmentType) type, data);
            }
            // Replace the air profile with a fresh one holding only our sample.
            Object airProfile = profileEmptyM.invoke(null);
            // Example: intensity 3 writes 60.0 of u_238.
            Object stack = makeIsotopeStack("u_238", (double) intensity * 20.0);
            // If the isotope cannot be found, a newly created attachment keeps its empty profiles.
            if (stack == null) return;
            profilePutM.invoke(airProfile, stack);
            chunkSetAir.invoke(data, airProfile);
        } catch (Throwable t) {
            // NR present but its chunk-attachment API differs.
        }
    }

    // --- Chunk radiation attachment ---
    private static boolean chunkBridgeResolved = false;
    /**
     * Becomes true only after every lookup in resolveChunkBridge succeeds, so a partial resolution
     * is never used.
     */
    private static boolean chunkBridgeOk = false;
    private static Object chunkRadiationTypeObj;
    private static Constructor<?> chunkDataCtor;
    private static Method chunkSetAir;
    private static Method profileEmptyM;
    private static Method profilePutM;
    /**
     * These separate class handles are kept for makeIsotopeStack, which runs outside the
     * server-start registration path.
     */
    private static Class<?> isotopeStackCls2;
    private static Class<?> isotopeCls2;
    /**
     * Like the chunk bridge, this is a single attempt, because the flag is set before the lookups.
     * The type can be resolved while a setter stays null, which is why the reset checks each one
     * on its own.
     */
    private static void resolveAmbientRefs() {
        if (ambientResolved) return;
        ambientResolved = true;
        if (!present()) return;
        try {
            Class<?> attCls = Class.forName("igentuman.nr.radiation.storage.NRAttachments");
            Object t = attCls.getField("ENTITY_RADIATION").get(null);
            if (t != null) ambientEntRadType = (AttachmentType) t;
            Class<?> edrCls = Class.forName("igentuman.nr.radiation.storage.EntityRadiationData");
            ambientSetSvh = edrCls.getMethod("setSvPerHourAmbient", double.class);
            ambientSetPerHour = edrCls.getMethod("setSvPerHour", double.class);
        } catch (Throwable t) {
            // NR present but its API differs.
        }
    }

    /**
     * Runs its lookups only once per process. A failure leaves chunkBridgeOk false for good, so
     * syncChunkRadiation stops at that check on every later call.
     */
    private static void resolveChunkBridge() {
        if (chunkBridgeResolved) return;
        chunkBridgeResolved = true;
        if (!present()) return;
        try {
            Class<?> attCls = Class.forName("igentuman.nr.radiation.storage.NRAttachments");
            chunkRadiationTypeObj = attCls.getField("CHUNK_RADIATION").get(null);
            Class<?> cdrCls = Class.forName("igentuman.nr.radiation.storage.ChunkRadiationData");
            Class<?> profileCls = Class.forName("igentuman.nr.api.RadiationProfile");
            chunkDataCtor = cdrCls.getConstructor(profileCls, profileCls, profileCls, long.class);
            chunkSetAir = cdrCls.getMethod("setAir", profileCls);
            profileEmptyM = profileCls.getMethod("empty");
            // The put method is looked up with IsotopeStack as its parameter type, matching the
            // stacks built by makeIsotopeStack.
            profilePutM = profileCls.getMethod("put",
                    Class.forName("igentuman.nr.api.isotope.IsotopeStack"));
            isotopeStackCls2 = Class.forName("igentuman.nr.api.isotope.IsotopeStack");
            isotopeCls2 = Class.forName("igentuman.nr.api.isotope.Isotope");
            chunkBridgeOk = true;
        } catch (Throwable t) {
            chunkBridgeOk = false;
        }
    }

    /**
     * Depends on isotopeStackCls2 and isotopeCls2 already being set by resolveChunkBridge. If they
     * are not, the resulting exception is caught and null is returned.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object makeIsotopeStack(String isotopePath, double atoms) {
        try {
            Class<?> regCls = Class.forName("igentuman.nr.api.isotope.IsotopeRegistry");
            Method getIso = regCls.getMethod("get", String.class);
            Object iso = getIso.invoke(null, isotopePath);
            if (iso == null) return null;
            return isotopeStackCls2.getConstructor(isotopeCls2, double.class, long.class)
                    .newInstance(iso, atoms, 0L);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Zero the ambient and per-hour radiation values in the player's NR entity radiation data.
     */
    public static void resetPlayerAmbientRadiation(ServerPlayer player) {
        if (!present() || player == null) return;
        resolveAmbientRefs();
        // resolveAmbientRefs always leaves ambientResolved true, so the null type check is what
        // filters out a failed lookup.
        if (!ambientResolved || ambientEntRadType == null) return;
        try {
            Object data = player.getData(ambientEntRadType);
            if (data == null) return;
            // Each setter is applied only if it was found, so one missing method does not block
            // the other.
            if (ambientSetSvh != null) ambientSetSvh.invoke(data, 0.0);
            if (ambientSetPerHour != null) ambientSetPerHour.invoke(data, 0.0);
        } catch (Throwable t) {
            // best-effort; ignored if the NR API differs.
        }
    }

}
