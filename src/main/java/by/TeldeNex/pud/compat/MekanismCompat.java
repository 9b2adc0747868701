/*
 * Pushes this mod's per-chunk radiation into Mekanism's radiation manager through reflection, and
 * reads Mekanism values back. Every 100 server ticks, onServerTick resolves the manager and its
 * methods, and pushLevel turns each radioactive chunk into a point source at the chunk centre.
 * PUSH_STATE records which chunk sources are already placed, per dimension, so sources that have
 * decayed can be topped up and sources whose chunk reached zero can be removed. The class also
 * counts worn hazmat or MekaSuit pieces to give a protection fraction, and scales down
 * mekanism:radiation damage by this mod's enchantment protection. Each reflective call catches its
 * own failures and falls back to a default value.
 */
package by.TeldeNex.pud.compat;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.radiation.RadiationEnchantHelper;
import by.TeldeNex.pud.radiation.RadiationWorldData;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mekanism 联动（全部反射，未安装时直接跳过）。
 *
 * <ol>
 *   <li><b>辐射推送</b>：把本模的区块辐射以点源注入 Mekanism 的 IRadiationManager。</li>
 *   <li><b>防护服识别</b>：识别 Mekanism 防护服 / MekaSuit 的穿戴件数。</li>
 *   <li><b>辐射伤害减免</b>：{@code mekanism:radiation} 伤害按本模辐射防护附魔减免。</li>
 * </ol>
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class MekanismCompat {

    private MekanismCompat() {}

    /**
     * Evaluated once when the class loads; every event handler and public method checks it first,
     * so no Mekanism class is touched when the mod is absent.
     */
    private static final boolean PRESENT = ModList.get().isLoaded("mekanism");

    public static boolean isPresent() {
        return PRESENT;
    }

    /**
     * Built from plain namespace and path strings, so no Mekanism class is needed to compare
     * damage sources against it.
     */
    private static final ResourceKey<DamageType> MEK_RADIATION = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("mekanism", "radiation"));

    /**
     * Matched against the full registry id string of the item in each armor slot; hazmat and
     * MekaSuit ids are mixed freely, so any four matching slots count as a full set.
     */
    private static final Set<String> GEAR_IDS = Set.of(
            "mekanism:hazmat_mask", "mekanism:hazmat_gown",
            "mekanism:hazmat_pants", "mekanism:hazmat_boots",
            "mekanism:mekasuit_helmet", "mekanism:mekasuit_bodyarmor",
            "mekanism:mekasuit_pants", "mekanism:mekasuit_boots");

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * resolved becomes true only after the manager and both required methods are found; absent
     * becomes true only when the API class is missing, which stops all further resolve attempts.
     */
    private static volatile boolean resolved = false;
    private static volatile boolean absent = false;
    private static volatile long lastResolveMs = 0L;
    /**
     * All handles are written together in resolveRadiation before resolved flips; the optional
     * ones may stay null, and every caller null-checks them before invoking.
     */
    private static volatile Object radiationManager;     // IRadiationManager.INSTANCE
    private static volatile Method mRadiatePos;          // radiate(Level, BlockPos, double) → void
    private static volatile Method mIsEnabled;           // isRadiationEnabled() → boolean
    private static volatile Method mGetSources;          // getRadiationSources(Level,int,int) → List
    private static volatile Method mRemoveSource;        // removeRadiationSource(Level,BlockPos) → void
    private static volatile Method mLevelAt;             // getRadiationLevel(Level,BlockPos) → double

    /** 已向源管理器注册的 per-区块 源。键 = 源区块坐标打包 (cx<<32)|(cz & 0xFFFFFFFFL)。 */
    private static final Map<ResourceKey<Level>, Map<Long, Double>> PUSH_STATE = new ConcurrentHashMap<>();

    /** 推送节拍（每 N tick 执行一次，减轻开销）。 */
    private static final int PUSH_INTERVAL_TICKS = 100;
    /** 每级别每次推送的源区块上限。 */
    private static final int MAX_PUSH_PER_LEVEL = 96;
    /** 每 chunkRadiation 点对应的 Mekanism 辐射强度（再乘 mekanismPushScale）。 */
    private static final double BASE_MAGNITUDE_PER_VALUE = 0.002;

    /**
     * Only touched in onServerTick and incremented before the modulo test, so the first push
     * happens on the 100th tick.
     */
    private static long tickCounter = 0L;

    // ========================= 放射性 → Mekanism 辐射 =========================
    // 把本模的区块辐射以点源注入 Mekanism 自己的辐射管理器，
    // 仅当配置 mekanismPushRadiation 开启时启用。

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!PRESENT) return;
        // Counted before the config check, so the cadence stays fixed while pushing is switched
        // off and on.
        if ((++tickCounter % PUSH_INTERVAL_TICKS) != 0L) return;
        if (!ModConfig.mekanismPushRadiation) return;
        // A failed resolve returns early here; because of the five-second throttle, the next real
        // attempt happens at a later push tick.
        if (!resolveRadiation()) return;
        // When Mekanism reports radiation disabled, tracked sources are neither topped up nor
        // removed.
        if (!isRadiationEnabledSafe()) return;

        MinecraftServer server = event.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            // One try per level, so a failure in one dimension does not stop the others from being
            // pushed.
            try {
                pushLevel(level);
            } catch (Throwable ignored) {
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears tracking so that a later server start in the same process treats every chunk as
        // new and pushes it again.
        PUSH_STATE.clear();
    }

    /** 对单个级别：扫描所有源区块，把未追踪的下推为 Mekanism 源；目标辐射降到零时撤销。 */
    private static void pushLevel(ServerLevel level) {
        RadiationWorldData data = RadiationWorldData.get(level);
        Map<Long, Integer> chunks = data.getAllChunkData();
        Map<Long, Double> state = PUSH_STATE.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>());
        // With no radioactive chunks and nothing tracked, there is nothing to add or remove.
        if (chunks.isEmpty() && state.isEmpty()) return;

        double scale = clampScale(ModConfig.mekanismPushScale);
        int pushed = 0;

        for (Map.Entry<Long, Integer> en : chunks.entrySet()) {
            // Only calls to radiate count toward the cap; when more chunks qualify, the map's
            // iteration order decides which go first, and the rest wait for later passes.
            if (pushed >= MAX_PUSH_PER_LEVEL) break;
            long key = en.getKey();
            int value = en.getValue() == null ? 0 : en.getValue();
            if (value <= 0) continue;

            // Example: chunk value 500 with scale 1 gives 500 × 0.002 × 1 = 1.0; a scale of 0
            // gives 0 and the chunk is skipped below.
            double target = value * BASE_MAGNITUDE_PER_VALUE * scale;
            if (target <= 0.0) continue;

            Double last = state.get(key);
            if (last == null) {
                // An untracked chunk gets the full target magnitude at once.
                invokeRadiate(level, centerOf(key), target);
                state.put(key, target);
                pushed++;
            } else {
                double current = queryMagnitude(level, key);
                // Example: with target 1.0 and a current reading of 0.4, which is below 0.5,
                // radiate adds 0.6. A reading of -1 means unreadable, so nothing is injected and
                // only the stored target is updated.
                if (current >= 0.0 && current < target * 0.5) {
                    invokeRadiate(level, centerOf(key), target - current);
                    state.put(key, target);
                    pushed++;
                } else if (last != null && Math.abs(target - last) > 1e-9) {
                    state.put(key, target);
                }
            }
        }

        // 目标辐射已降到零的源区块——撤销以便 Mekanism 不再对其注入
        if (!state.isEmpty()) {
            // Walks every tracked source, including chunks beyond the push cap, and reads the live
            // chunk value rather than the earlier snapshot.
            Iterator<Map.Entry<Long, Double>> it = state.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Double> en = it.next();
                long key = en.getKey();
                if (data.getChunkRadiationByKey(key) <= 0) {
                    invokeRemoveSource(level, centerOf(key));
                    // The entry is dropped even when removeRadiationSource could not be resolved,
                    // in which case the Mekanism source stays in place.
                    it.remove();
                }
            }
        }
    }

    private static BlockPos centerOf(long chunkKey) {
        // The arithmetic shift restores the sign of cx, and the int cast keeps the low 32 bits,
        // which gives back cz. Example: chunk (-1, 2) maps to BlockPos(-8, 64, 40).
        int cx = (int) (chunkKey >> 32);
        int cz = (int) chunkKey;
        // The Y coordinate is fixed at 64 for every source.
        return new BlockPos((cx << 4) + 8, 64, (cz << 4) + 8);
    }

    /** 查询该源坐标的 Mekanism 辐射强度（-1 = 不可读，此时不补注入）。 */
    private static double queryMagnitude(ServerLevel level, long chunkKey) {
        int cx = (int) (chunkKey >> 32);
        int cz = (int) chunkKey;
        BlockPos pos = centerOf(chunkKey);
        // Prefer getRadiationSources(level,cx,cz)，找不到该点则为 0
        Method getSources = mGetSources;
        Object mgr = radiationManager;
        if (getSources != null && mgr != null) {
            try {
                // If a list is returned but no source sits exactly at the chunk centre, the method
                // returns 0, and pushLevel then re-pushes the full target.
                Object result = getSources.invoke(mgr, level, cx, cz);
                if (result instanceof List<?> list) {
                    for (Object src : list) {
                        BlockPos sp = sourcePos(src);
                        if (sp != null && sp.equals(pos)) {
                            double mag = sourceMagnitude(src);
                            // A matching source whose magnitude is unreadable is skipped, so the
                            // loop can end with 0.
                            if (mag >= 0.0) return mag;
                        }
                    }
                    return 0.0;
                }
            } catch (Throwable ignored) {
            }
        }
        // 回退：用 getRadiationLevel(level,pos)
        Method levelAt = mLevelAt;
        if (levelAt != null && mgr != null) {
            try {
                // Fallback reading of the radiation level at that position; only a Double result
                // is accepted.
                Object v = levelAt.invoke(mgr, level, pos);
                if (v instanceof Double d) return d;
            } catch (Throwable ignored) {
            }
        }
        // Returned only when neither reflective path produced a value, which tells pushLevel not
        // to top up.
        return -1.0;
    }

    private static boolean isRadiationEnabledSafe() {
        try {
            Method m = mIsEnabled;
            Object mgr = radiationManager;
            if (m == null || mgr == null) return true;
            Object v = m.invoke(mgr);
            // Only an explicit false blocks pushing; missing handles, non-Boolean results or
            // exceptions all count as enabled.
            return !(v instanceof Boolean b) || b;
        } catch (Throwable t) {
            return true;
        }
    }

    // ========================= Mekanism 侧读回 =========================

    /**
     * 读取 Mekanism 环境辐射强度（位面-坐标）。不可用返回 0。
     * 纯只读反射。
     */
    public static double readAmbientRadiation(Level level, BlockPos pos) {
        if (!PRESENT || level == null || pos == null) return 0.0;
        if (!resolveRadiation()) return 0.0;
        if (!isRadiationEnabledSafe()) return 0.0;
        Method m = mLevelAt;
        Object mgr = radiationManager;
        if (m == null || mgr == null) return 0.0;
        try {
            Object v = m.invoke(mgr, level, pos);
            // Any failure along the way returns 0 rather than throwing, and any Number result is
            // accepted.
            if (v instanceof Double d) return d;
            if (v instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) {
        }
        return 0.0;
    }

    private static void invokeRadiate(Level level, BlockPos pos, double magnitude) {
        try {
            Method m = mRadiatePos;
            Object mgr = radiationManager;
            // Non-positive magnitudes are ignored, so a zero top-up never reaches Mekanism.
            if (m == null || mgr == null || magnitude <= 0.0) return;
            m.invoke(mgr, level, pos, magnitude);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeRemoveSource(Level level, BlockPos pos) {
        try {
            Method m = mRemoveSource;
            Object mgr = radiationManager;
            if (m == null || mgr == null) return;
            m.invoke(mgr, level, pos);
        } catch (Throwable ignored) {
        }
    }

    private static boolean resolveRadiation() {
        if (resolved) return true;
        if (absent) return false;
        long now = System.currentTimeMillis();
        // Throttles attempts to one every 5000 ms; the first call always tries because
        // lastResolveMs starts at 0.
        if (now - lastResolveMs < 5000) return false;
        lastResolveMs = now;
        try {
            Class<?> api = Class.forName("mekanism.api.radiation.IRadiationManager");
            Object inst = api.getField("INSTANCE").get(null);
            // A null INSTANCE does not set absent, so resolution is retried later.
            if (inst == null) return false;
            // radiate and isRadiationEnabled are required: if either is missing, the Throwable
            // catch returns false without setting absent.
            Method radiate = api.getMethod("radiate", Level.class, BlockPos.class, double.class);
            Method enabled = api.getMethod("isRadiationEnabled");
            Method sources = null;
            Method remove = null;
            Method levelAt = null;
            // Optional lookups; a missing method leaves its handle null and only disables
            // querying, removal or reading.
            try { sources = api.getMethod("getRadiationSources", Level.class, int.class, int.class); } catch (NoSuchMethodException ignored) {}
            try { remove = api.getMethod("removeRadiationSource", Level.class, BlockPos.class); } catch (NoSuchMethodException ignored) {}
            try { levelAt = api.getMethod("getRadiationLevel", Level.class, BlockPos.class); } catch (NoSuchMethodException ignored) {}
            // The handles are published before resolved is set; since every field is volatile, a
            // thread that sees resolved as true also sees the handles.
            radiationManager = inst;
            mRadiatePos = radiate;
            mIsEnabled = enabled;
            mGetSources = sources;
            mRemoveSource = remove;
            mLevelAt = levelAt;
            resolved = true;
            Pu_Dragon.LOGGER.info("[钚龙×通用机械] Mekanism 辐射联动已激活");
            return true;
        } catch (ClassNotFoundException cnfe) {
            // A missing class is treated as permanent, so no further reflection is attempted.
            absent = true;
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 尽力从 IRadiationSource 取坐标（getPosition → BlockPos | getPos → GlobalPos）。 */
    private static BlockPos sourcePos(Object src) {
        if (src == null) return null;
        try {
            // Tries getPosition returning a BlockPos first, then getPos returning a GlobalPos; any
            // other type or a failure gives null, and the source is skipped.
            Method m = src.getClass().getMethod("getPosition");
            Object v = m.invoke(src);
            if (v instanceof BlockPos bp) return bp;
        } catch (Throwable ignored) {
        }
        try {
            Method m = src.getClass().getMethod("getPos");
            Object v = m.invoke(src);
            if (v instanceof GlobalPos gp) return gp.pos();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** 尽力从 IRadiationSource 取辐射强度（getMagnitude）。 */
    private static double sourceMagnitude(Object src) {
        if (src == null) return -1.0;
        try {
            Method m = src.getClass().getMethod("getMagnitude");
            Object v = m.invoke(src);
            if (v instanceof Double d) return d;
            if (v instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) {
        }
        // -1 means the magnitude could not be read.
        return -1.0;
    }

    private static double clampScale(double v) {
        if (Double.isNaN(v)) return 1.0;
        // Example: 25 becomes 10, -3 becomes 0, and NaN falls back to 1.
        return Math.max(0.0, Math.min(10.0, v));
    }

    // ========================= 机械防护服减免 =========================

    /** 物品 id 命中 Mekanism 防护服则 true。 */
    public static boolean isMekanismProtectiveGear(ItemStack stack) {
        if (!PRESENT || stack == null || stack.isEmpty()) return false;
        try {
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // The comparison uses the item's registry id string, so an item is matched by id
            // alone.
            return key != null && GEAR_IDS.contains(key.toString());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 穿戴 Mekanism 防护服件数。 */
    public static int countMekanismGearPieces(Player player) {
        if (!PRESENT || player == null || !ModConfig.mekanismGearProtection) return 0;
        int count = 0;
        try {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                // An exception on any slot returns 0 for the whole count rather than a partial
                // tally.
                if (isMekanismProtectiveGear(player.getItemBySlot(slot))) count++;
            }
        } catch (Throwable ignored) {
            return 0;
        }
        return count;
    }

    /**
     * 单件防护服给出可观辐射减免；整套给出全免。
     *
     * @return 0~1 减免比例；0 = 无防护。
     */
    public static float getGearRadiationProtection(Player player) {
        if (!PRESENT || !ModConfig.mekanismGearProtection) return 0F;
        int count = countMekanismGearPieces(player);
        if (count <= 0) return 0F;
        // Example: one piece gives 0.25, two give 0.55, three give 0.85, and four give full
        // immunity.
        if (count >= 4) return 1F;
        // 单件 25% + 多件奖励
        float base = count * 0.25F;
        float bonus = count >= 3 ? 0.10F : (count >= 2 ? 0.05F : 0F);
        return Math.min(0.95F, base + bonus);
    }

    public static boolean wearsFullMekanismSet(Player player) {
        if (!PRESENT || !ModConfig.mekanismGearProtection) return false;
        return countMekanismGearPieces(player) >= 4;
    }

    /** mekanism.radiation 伤害到来前：按辐射防护附魔减免。 */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!PRESENT) return;
        // 仅对服务端玩家生效
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // 减免强度由配置控制（0=关闭）
        if (!(ModConfig.mekanismSuitReduction > 0.0)) return;
        try {
            if (!event.getSource().is(MEK_RADIATION)) return;
        } catch (Throwable t) {
            return;
        }
        float protection = RadiationEnchantHelper.getProtection(player);
        if (protection <= 0F) return;
        // Example: protection 0.5 with a config value of 1.5 gives 0.75, so 8 damage becomes 2.
        float reduction = Math.min(1F, protection * (float) ModConfig.mekanismSuitReduction);
        if (reduction <= 0F) return;
        float dmg = event.getNewDamage();
        if (dmg <= 0F) return;
        event.setNewDamage(dmg * (1F - reduction));
    }
}
