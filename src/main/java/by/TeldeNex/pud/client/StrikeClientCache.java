package by.TeldeNex.pud.client;

/**
 * Клиентский кеш состояния ядерного удара. Признак готовности считается действительным
 * не дольше 35 с после последнего обновления.
 */
public final class StrikeClientCache {
    /**
     * A ready flag older than this counts as false, so a lost update cannot leave the strike
     * looking ready forever.
     */
    private static final long READY_TIMEOUT_MS = 35_000L;
    private StrikeClientCache() { }

    private static volatile boolean nukeReady     = false;
    private static volatile long    nukeReadyAtMs = 0L;
    /** Координаты цели. */
    private static volatile boolean coordValid = false;
    private static volatile double  coordX = 0.0;
    private static volatile double  coordZ = 0.0;

    /** Запоминает готовность и время обновления. */
    public static void setNukeReady(boolean ready) {
        nukeReady     = ready;
        nukeReadyAtMs = System.currentTimeMillis();
    }

    /** Готовность с учётом таймаута {@link #READY_TIMEOUT_MS}. */
    public static boolean isNukeReady() {
        // Reads two separate volatiles, so a concurrent update can briefly pair a new flag with
        // the old time.
        return nukeReady && (System.currentTimeMillis() - nukeReadyAtMs <= READY_TIMEOUT_MS);
    }

    /** Координаты цели запуска. */
    public static void setCoords(boolean valid, double x, double z) {
        // The three fields are written one by one, so a reader may briefly see a mix of old and
        // new values.
        coordValid = valid; coordX = x; coordZ = z;
    }
    public static boolean isCoordValid() { return coordValid; }
    public static double  getCoordX()    { return coordX; }
    public static double  getCoordZ()    { return coordZ; }

    /** Сбрасывает готовность и признак действительных координат. */
    public static void clearAll() {
        // Coordinates stay as they were; only the validity flag is cleared, so read coordinates
        // only when isCoordValid is true.
        nukeReady     = false;
        coordValid    = false;
    }
}
