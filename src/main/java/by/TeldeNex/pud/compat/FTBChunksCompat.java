/*
 * Decides whether a player may break a block by asking the FTB Chunks mod, through reflection, who
 * claims the block's chunk and comparing that claim's team with the player's team from
 * FTBTeamsCompat. allowsBlockDestruction calls claimInfo, which serves a per-dimension, per-chunk
 * cache and on a miss or expiry calls resolveClaim. resolveClaim first runs ensureResolved to
 * locate the API's manager and a two-argument chunk lookup method, then invokes that method and
 * pulls a team UUID from the result by trying several getter names. The manager and lookup method
 * are static state shared by every call and set only once resolution succeeds; a failed resolution
 * is retried at most once every five seconds, and errors end in destruction being allowed.
 */
package by.TeldeNex.pud.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Optional FTB Chunks integration.
 *
 * <p>When the mod is present, prevents block destruction in claimed chunks unless the
 * actor is on the same FTB Team as the owner.
 */
public final class FTBChunksCompat {

    private FTBChunksCompat() {}

    /**
     * Read once at class load; when false, allowsBlockDestruction returns true without touching
     * the cache or reflection.
     */
    private static final boolean PRESENT = ModList.get().isLoaded("ftbchunks");

    /**
     * Serves both as the lifetime of a cache entry and as the minimum gap between failed resolve
     * attempts in ensureResolved.
     */
    private static final long CLAIM_CACHE_TTL_MS = 5_000L;
    /**
     * Per-dimension bound: once a dimension's map holds more than this, claimInfo clears that
     * whole map before inserting rather than evicting single entries.
     */
    private static final int CLAIM_CACHE_LIMIT = 8_192;

    /**
     * Result of one chunk lookup; teamId is null when the chunk is unclaimed or when no UUID could
     * be read from the claim object.
     */
    private static final class ClaimInfo {
        private final boolean claimed;
        private final UUID teamId;
        private final long expiresAtMs;

        private ClaimInfo(boolean claimed, UUID teamId, long expiresAtMs) {
            this.claimed = claimed;
            this.teamId = teamId;
            this.expiresAtMs = expiresAtMs;
        }

        public boolean claimed() {
            return claimed;
        }

        @Nullable
        public UUID teamId() {
            return teamId;
        }

        public long expiresAtMs() {
            return expiresAtMs;
        }
    }

    /**
     * Keyed by dimension id string, then by packed chunk coordinate; unclaimed answers are stored
     * too, so repeated checks inside the TTL never reach reflection.
     */
    private static final Map<String, Map<Long, ClaimInfo>> CLAIM_CACHE = new ConcurrentHashMap<>();

    /**
     * Becomes true after a successful lookup or when the API class is missing; in the latter case
     * manager stays null and every chunk resolves as unclaimed.
     */
    private static volatile boolean resolved = false;
    private static volatile long lastResolveAttemptMs = 0L;
    private static volatile Object manager;
    private static volatile Method chunkLookupMethod;

    /**
     * Returns {@code true} if {@code actor} is allowed to break blocks at {@code pos}.
     * Always returns {@code true} when FTB Chunks is absent or on any error.
     */
    public static boolean allowsBlockDestruction(ServerLevel level, BlockPos pos, @Nullable ServerPlayer actor) {
        if (!PRESENT) return true;
        try {
            ClaimInfo info = claimInfo(level, pos);
            if (info == null || !info.claimed()) return true;
            // A claimed chunk with no player actor is always protected.
            if (actor == null) return false;

            UUID actorTeam = FTBTeamsCompat.getTeamId(actor);
            // If either team is unknown the break is denied, so a claim whose team UUID could not
            // be extracted blocks every player.
            if (actorTeam == null || info.teamId() == null) return false;
            return actorTeam.equals(info.teamId());
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Nullable
    private static ClaimInfo claimInfo(ServerLevel level, BlockPos pos) {
        String dim = level.dimension().identifier().toString();
        // The arithmetic shift floors negative coordinates, e.g. x = -1 gives chunk -1 and x = 17
        // gives chunk 1.
        long chunkKey = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        Map<Long, ClaimInfo> map = CLAIM_CACHE.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        ClaimInfo hit = map.get(chunkKey);
        if (hit != null && hit.expiresAtMs() >= now) return hit;

        ClaimInfo fresh = resolveClaim(level, new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        // The size is checked before the put, so a map can briefly hold one entry over the limit
        // before the next miss clears it.
        if (map.size() > CLAIM_CACHE_LIMIT) map.clear();
        map.put(chunkKey, fresh);
        return fresh;
    }

    /**
     * Never throws: any failure yields an unclaimed entry with the normal TTL, so the chunk is
     * treated as unclaimed until that entry expires.
     */
    private static ClaimInfo resolveClaim(ServerLevel level, ChunkPos chunkPos) {
        boolean claimed = false;
        UUID teamId = null;
        try {
            ensureResolved(level);
            Method method = chunkLookupMethod;
            Object mgr = manager;
            if (method != null && mgr != null) {
                // Arguments are rebuilt for each chunk; null means a parameter type could not be
                // filled, leaving the result unclaimed.
                Object[] args = buildArgs(method.getParameterTypes(), level, chunkPos);
                if (args != null) {
                    Object result = method.invoke(mgr, args);
                    claimed = normalizeClaimResult(result);
                    if (claimed) teamId = extractTeamId(result);
                }
            }
        } catch (Throwable ignored) { }
        return new ClaimInfo(claimed, teamId, System.currentTimeMillis() + CLAIM_CACHE_TTL_MS);
    }

    /**
     * Returns at once after success; otherwise throttled, e.g. a failed attempt at t = 1000 ms
     * makes calls before t = 6000 ms skip. The fields are assigned only after every step succeeds,
     * with resolved written last.
     */
    private static void ensureResolved(ServerLevel level) {
        if (resolved) return;
        long now = System.currentTimeMillis();
        if (now - lastResolveAttemptMs < CLAIM_CACHE_TTL_MS) return;
        lastResolveAttemptMs = now;

        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            Object api = null;
            // Tries a static api() method first, then a public static API field.
            try {
                Method apiMethod = apiClass.getMethod("api");
                api = apiMethod.invoke(null);
            } catch (NoSuchMethodException ignored) {
                Field apiField = apiClass.getField("API");
                api = apiField.get(null);
            }
            if (api == null) return;

            Object mgr = invokeNoArg(api, "getManager");
            if (mgr == null) return;

            Method lookup = findChunkLookup(mgr.getClass(), level);
            if (lookup == null) return;

            manager = mgr;
            chunkLookupMethod = lookup;
            resolved = true;
        } catch (ClassNotFoundException cnfe) {
            resolved = true;
        } catch (Throwable ignored) { }
    }

    /**
     * Returns the first public method named getChunk or getClaimedChunk that has two parameters, a
     * non-void return and types buildArgs can fill, probing with chunk (0, 0); getMethods has no
     * fixed order, so among several matches the choice is not stable.
     */
    private static Method findChunkLookup(Class<?> managerClass, ServerLevel level) {
        for (Method m : managerClass.getMethods()) {
            String name = m.getName();
            if (!(name.equals("getChunk") || name.equals("getClaimedChunk"))) continue;
            if (m.getParameterCount() != 2 || m.getReturnType() == void.class) continue;
            if (buildArgs(m.getParameterTypes(), level, new ChunkPos(0, 0)) != null) return m;
        }
        return null;
    }

    @Nullable
    private static Object[] buildArgs(Class<?>[] types, ServerLevel level, ChunkPos chunkPos) {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t.isAssignableFrom(ChunkPos.class)) {
                args[i] = chunkPos;
            } else if (t.isAssignableFrom(BlockPos.class)) {
                args[i] = chunkPos.getWorldPosition();
            } else if (t == ResourceKey.class || t.isAssignableFrom(level.dimension().getClass())) {
                args[i] = level.dimension();
            } else if (Level.class.isAssignableFrom(t) && t.isInstance(level)) {
                args[i] = level;
            } else if (t == String.class) {
                args[i] = level.dimension().identifier().toString();
            } else {
                return null;
            }
        }
        return args;
    }

    /**
     * Null means unclaimed, an Optional counts by presence, a Boolean by its value, and any other
     * object counts as a claim.
     */
    private static boolean normalizeClaimResult(@Nullable Object result) {
        if (result == null) return false;
        if (result instanceof java.util.Optional<?> opt) return opt.isPresent();
        if (result instanceof Boolean b) return b;
        return true;
    }

    @Nullable
    private static UUID extractTeamId(@Nullable Object claimObj) {
        Object obj = unwrapOptional(claimObj);
        if (obj == null) return null;

        UUID direct = uuidOf(obj);
        if (direct != null) return direct;

        Object teamData = invokeNoArg(obj, "getTeamData");
        UUID viaData = firstUuidOf(teamData, "getTeamId", "getId", "getTeam", "getTeamUUID");
        if (viaData != null) return viaData;

        UUID viaClaim = firstUuidOf(obj, "getTeamId", "getTeam", "getTeamUUID");
        if (viaClaim != null) return viaClaim;

        Object team = invokeNoArg(obj, "getTeam");
        UUID viaTeam = uuidOf(team);
        if (viaTeam != null) return viaTeam;
        if (team != null) {
            UUID nested = firstUuidOf(team, "getId", "getTeamId");
            if (nested != null) return nested;
        }
        return null;
    }

    @Nullable
    private static UUID firstUuidOf(@Nullable Object obj, String... methodNames) {
        if (obj == null) return null;
        for (String name : methodNames) {
            Object v = invokeNoArg(obj, name);
            UUID id = uuidOf(v);
            if (id != null) return id;
        }
        return null;
    }

    @Nullable
    private static UUID uuidOf(@Nullable Object obj) {
        if (obj == null) return null;
        if (obj instanceof UUID u) return u;
        if (obj instanceof String s) {
            try { return UUID.fromString(s); } catch (IllegalArgumentException ignored) { return null; }
        }
        Object id = invokeNoArg(obj, "getId");
        if (id instanceof UUID u2) return u2;
        if (id instanceof String s2) {
            try { return UUID.fromString(s2); } catch (IllegalArgumentException ignored) { return null; }
        }
        return null;
    }

    @Nullable
    private static Object unwrapOptional(@Nullable Object obj) {
        if (obj instanceof java.util.Optional<?> opt) return opt.orElse(null);
        return obj;
    }

    @Nullable
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method m = target.getClass().getMethod(methodName);
            if (m.getParameterCount() != 0) return null;
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
