/*
 * Wraps one SLF4J logger named "PuDragon" with a minimum level per marker, kept in a concurrent
 * map keyed by marker name. Markers with no entry fall back to DEBUG. Each logging method compares
 * the marker's level with its own severity before it delegates, and SLF4J's own configuration can
 * still filter the message after that. setLevel and resetAllLevels change the map and log the
 * change. getAllLevels shows the current level of the twelve predefined markers as a string with §
 * formatting codes.
 */
package by.TeldeNex.pud;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class PuLogger {
    public static final Marker CORE = MarkerFactory.getMarker("CORE");
    public static final Marker CONFIG = MarkerFactory.getMarker("CONFIG");
    public static final Marker NETWORK = MarkerFactory.getMarker("NETWORK");
    public static final Marker FLIGHT = MarkerFactory.getMarker("FLIGHT");
    public static final Marker OVERLOAD = MarkerFactory.getMarker("OVERLOAD");
    public static final Marker RADIATION = MarkerFactory.getMarker("RADIATION");
    public static final Marker SKILL = MarkerFactory.getMarker("SKILL");
    public static final Marker EFFECT = MarkerFactory.getMarker("EFFECT");
    public static final Marker COMMAND = MarkerFactory.getMarker("COMMAND");
    public static final Marker UPDATE = MarkerFactory.getMarker("UPDATE");
    public static final Marker COMBAT = MarkerFactory.getMarker("COMBAT");
    public static final Marker CLIENT = MarkerFactory.getMarker("CLIENT");

    private static final Logger LOG = LoggerFactory.getLogger("PuDragon");

    // Уровни: 0=TRACE, 1=DEBUG, 2=INFO, 3=WARN, 4=ERROR
    private static final ConcurrentHashMap<String, Integer> LEVEL_OVERRIDES = new ConcurrentHashMap<>();
    /**
     * Markers with no override drop TRACE messages and pass everything from DEBUG up.
     */
    private static final int DEFAULT_LEVEL = 1; // DEBUG по умолчанию

    /**
     * The index equals the numeric level, and setLevel and getAllLevels index this array directly,
     * so every stored level must stay within 0–4.
     */
    public static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    public static int getLevelFor(Marker marker) {
        // The lookup is by name, so any Marker with the same name shares the override, even one
        // not declared above.
        return LEVEL_OVERRIDES.getOrDefault(marker.getName(), DEFAULT_LEVEL);
    }

    public static void setLevel(Marker marker, int level) {
        // Out-of-range levels are ignored silently, which keeps the LEVEL_NAMES lookup in bounds.
        if (level < 0 || level > 4) return;
        LEVEL_OVERRIDES.put(marker.getName(), level);
        // This goes straight to LOG and skips the per-marker check, so the change is still
        // reported after CONFIG is raised to ERROR.
        LOG.info(MarkerFactory.getMarker("CONFIG"),
                "日志级别已更新: {} → {}", marker.getName(), LEVEL_NAMES[level]);
    }

    public static void resetAllLevels() {
        LEVEL_OVERRIDES.clear();
        LOG.info(MarkerFactory.getMarker("CONFIG"), "所有日志级别已重置为默认");
    }

    public static String getAllLevels() {
        StringBuilder sb = new StringBuilder();
        Marker[] allMarkers = {CORE, CONFIG, NETWORK, FLIGHT, OVERLOAD,
                RADIATION, SKILL, EFFECT, COMMAND, UPDATE, COMBAT, CLIENT};
        for (Marker m : allMarkers) {
            sb.append("§a").append(m.getName()).append("§r: §e")
                    .append(LEVEL_NAMES[getLevelFor(m)]).append("§r  ");
        }
        return sb.toString();
    }

    public static void trace(Marker marker, String msg, Object... args) {
        // Example: with FLIGHT set to 2, trace (0) and debug (1) are dropped, while info (2) and
        // higher pass.
        if (getLevelFor(marker) <= 0) LOG.trace(marker, msg, args);
    }

    public static void debug(Marker marker, String msg, Object... args) {
        if (getLevelFor(marker) <= 1) LOG.debug(marker, msg, args);
    }

    public static void info(Marker marker, String msg, Object... args) {
        if (getLevelFor(marker) <= 2) LOG.info(marker, msg, args);
    }

    public static void warn(Marker marker, String msg, Object... args) {
        if (getLevelFor(marker) <= 3) LOG.warn(marker, msg, args);
    }

    public static void error(Marker marker, String msg, Object... args) {
        if (getLevelFor(marker) <= 4) LOG.error(marker, msg, args);
    }

    /**
     * Java picks this overload over the varargs one for a (marker, msg, exception) call, so the
     * exception reaches SLF4J as a Throwable.
     */
    public static void error(Marker marker, String msg, Throwable t) {
        if (getLevelFor(marker) <= 4) LOG.error(marker, msg, t);
    }
}
