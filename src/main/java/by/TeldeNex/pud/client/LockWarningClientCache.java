/*
 * Keeps the newest lock warning per locker id, stamped with local arrival time. accept inserts or
 * replaces an entry, or removes it when the level is negative; getActive prunes stale entries and
 * returns a snapshot list.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.network.LockWarningPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LockWarningClientCache {

    public static final class Warning {
        public final UUID lockerId;
        public final String name;
        public final int level;
        public final double x, y, z;
        public final double distance;
        public final long updatedAtMs;

        Warning(LockWarningPayload p) {
            lockerId   = p.lockerId();
            name       = p.lockerName();
            level      = p.level();
            x          = p.x();
            y          = p.y();
            z          = p.z();
            distance   = p.distance();
            // Local arrival time, not a payload value; getActive's expiry is measured from it.
            updatedAtMs = System.currentTimeMillis();
        }
    }

    private static final Map<UUID, Warning> WARNINGS = new ConcurrentHashMap<>();

    private LockWarningClientCache() {}

    public static void accept(LockWarningPayload payload) {
        if (payload.lockerId() == null) return;
        if (payload.level() < 0) {
            WARNINGS.remove(payload.lockerId());
            return;
        }

        WARNINGS.put(payload.lockerId(), new Warning(payload));
    }

    public static List<Warning> getActive(long ttlMs) {
        long now = System.currentTimeMillis();
        // Pruning edits the shared map, so with ttlMs 3000 a warning received 3001 ms ago is
        // removed for good.
        WARNINGS.values().removeIf(w -> now - w.updatedAtMs > ttlMs);
        return new ArrayList<>(WARNINGS.values());
    }

    public static void clear() {
        WARNINGS.clear();
    }
}
