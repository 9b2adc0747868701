/*
 * Finds a player's FTB Teams team through reflection and uses it for two public operations:
 * getTeamId turns the team into a UUID, and notifyLockConfirmed sends a translated message to the
 * player's online teammates. Both go through getTeam, which caches the team object per player UUID
 * for five seconds and otherwise calls resolveTeam. resolveTeam runs ensureResolved to find the
 * API's manager and its one-argument getTeamForPlayer method, kept in static fields shared by all
 * calls. Failed resolution is retried at most every five seconds, and errors are swallowed so
 * callers see null or simply no messages.
 */
package by.TeldeNex.pud.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Optional FTB Teams integration. All methods are safe no-ops when the mod is absent. */
public final class FTBTeamsCompat {

    private FTBTeamsCompat() {}

    /**
     * Only notifyLockConfirmed checks this; getTeamId gets null when the mod is absent because the
     * API class lookup fails and manager stays null.
     */
    private static final boolean PRESENT = ModList.get().isLoaded("ftbteams");

    /**
     * Lifetime of a cached team and minimum gap between failed resolve attempts.
     */
    private static final long TEAM_CACHE_TTL_MS = 5_000L;

    private static volatile boolean resolved = false;
    private static volatile long lastResolveAttemptMs = 0L;
    private static volatile Object manager;
    private static volatile Method getTeamForPlayerMethod;

    /**
     * Keyed by player UUID; a null team is cached as well, so a player without a team is not
     * looked up again until the entry expires.
     */
    private static final Map<UUID, CachedTeam> TEAM_CACHE = new ConcurrentHashMap<>();

    private static final class CachedTeam {
        private final @Nullable Object team;
        private final long expiresAtMs;

        private CachedTeam(@Nullable Object team, long expiresAtMs) {
            this.team = team;
            this.expiresAtMs = expiresAtMs;
        }

        @Nullable
        public Object team() {
            return team;
        }

        public long expiresAtMs() {
            return expiresAtMs;
        }
    }

    /** Returns the team UUID for the given player, or {@code null} if unavailable or FTB Teams is absent. */
    @Nullable
    public static UUID getTeamId(ServerPlayer player) {
        Object team = getTeam(player);
        if (team == null) return null;
        return uuidOf(team);
    }

    /**
     * Sends a confirmation message to other online team members when a lock is confirmed.
     * No-op when the actor has no team, is alone in their team, or FTB Teams is absent.
     */
    public static void notifyLockConfirmed(ServerPlayer locker, LivingEntity target) {
        if (!PRESENT || locker == null || target == null) return;
        try {
            List<ServerPlayer> mates = getOnlineMembers(locker);
            if (mates.isEmpty()) return;

            // Coordinates are floored before the int cast, so -0.5 becomes -1 rather than 0.
            Component msg = Component.translatable(
                "message.pud.team.lock_confirmed",
                locker.getName().getString(),
                target.getName().getString(),
                (int) Math.floor(target.getX()),
                (int) Math.floor(target.getY()),
                (int) Math.floor(target.getZ())
            );
            for (ServerPlayer mate : mates) {
                // Identity comparison skips the locker, who may be in the member list; each send
                // is caught separately so one failure does not stop the rest.
                if (mate == locker || mate == null) continue;
                try { mate.sendSystemMessage(msg); } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
    }

    @Nullable
    private static Object getTeam(ServerPlayer player) {
        long now = System.currentTimeMillis();
        CachedTeam cached = TEAM_CACHE.get(player.getUUID());
        if (cached != null && cached.expiresAtMs() >= now) return cached.team();

        Object team = resolveTeam(player);
        // Only expired entries are pruned, and only once the map exceeds 2048, so a map full of
        // fresh entries keeps growing.
        if (TEAM_CACHE.size() > 2048) {
            TEAM_CACHE.entrySet().removeIf(e -> e.getValue().expiresAtMs() < now);
        }
        TEAM_CACHE.put(player.getUUID(), new CachedTeam(team, now + TEAM_CACHE_TTL_MS));
        return team;
    }

    @Nullable
    private static Object resolveTeam(ServerPlayer player) {
        try {
            ensureResolved();
            Method method = getTeamForPlayerMethod;
            Object mgr = manager;
            if (method == null || mgr == null) return null;

            Object result;
            // Tries the ServerPlayer first; an IllegalArgumentException from an argument type
            // mismatch retries with the GameProfile, while exceptions thrown inside the method
            // arrive wrapped and reach the outer catch.
            try {
                result = method.invoke(mgr, player);
            } catch (IllegalArgumentException ignored) {
                result = method.invoke(mgr, player.getGameProfile());
            }
            if (result instanceof java.util.Optional<?> opt) return opt.orElse(null);
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers getOnlineMembers() filtered to ServerPlayer instances; if that yields none, maps
     * getMembers() entries to UUIDs and keeps those the server's player list returns, which can
     * include the player itself.
     */
    private static List<ServerPlayer> getOnlineMembers(ServerPlayer player) {
        Object team = getTeam(player);
        if (team == null) return List.of();

        List<ServerPlayer> out = new ArrayList<>();
        Object online = invokeNoArg(team, "getOnlineMembers");
        if (online instanceof Collection<?> col) {
            for (Object o : col) {
                if (o instanceof ServerPlayer sp) out.add(sp);
            }
            if (!out.isEmpty()) return out;
        }

        Object members = invokeNoArg(team, "getMembers");
        if (members instanceof Collection<?> col2) {
            MinecraftServer server = player.level().getServer();
            // Without a server the fallback cannot look players up and returns the empty list.
            if (server == null) return out;
            for (Object o : col2) {
                UUID id = uuidOf(o);
                if (id == null) continue;
                ServerPlayer sp = server.getPlayerList().getPlayer(id);
                if (sp != null) out.add(sp);
            }
        }
        return out;
    }

    /**
     * Takes the first public one-parameter getTeamForPlayer that getMethods returns; resolved is
     * written after the manager and method, so readers see them set.
     */
    private static void ensureResolved() {
        if (resolved) return;
        long now = System.currentTimeMillis();
        if (now - lastResolveAttemptMs < TEAM_CACHE_TTL_MS) return;
        lastResolveAttemptMs = now;

        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
            Object api = null;
            try {
                Method apiMethod = apiClass.getMethod("api");
                api = apiMethod.invoke(null);
            } catch (NoSuchMethodException ignored) {
                api = apiClass.getField("API").get(null);
            }
            if (api == null) return;

            Object mgr = invokeNoArg(api, "getManager");
            if (mgr == null) return;

            Method method = null;
            for (Method m : mgr.getClass().getMethods()) {
                if (m.getName().equals("getTeamForPlayer") && m.getParameterCount() == 1) {
                    method = m;
                    break;
                }
            }
            if (method == null) return;

            manager = mgr;
            getTeamForPlayerMethod = method;
            resolved = true;
        } catch (ClassNotFoundException cnfe) {
            // A missing API class ends resolution for good, leaving every later team lookup null.
            resolved = true;
        } catch (Throwable ignored) { }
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
