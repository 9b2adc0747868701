/*
 * Checks for a newer release on a background thread and tells online admins when one is found.
 * checkForUpdate starts a daemon thread that walks SOURCES in order. For each source,
 * fetchWithRetry fetches the raw file (falling back to the GitHub contents API), parseVersion
 * pulls a version string out of the JSON, and compareVersions compares it with the running
 * version. Results live in shared static volatile fields, which the getters and getStatusText read
 * from any thread. forceCheck clears the finished and notified flags so a new check can run.
 */
package by.TeldeNex.pud;

import by.TeldeNex.pud.util.Lang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * PuDragon Dedicated Server updater.
 *  - Detects new releases from GitHub / mirror / Gitee (tried in order)
 *  - When an update is found: notifies online admins
 */
public class ServerUpdateChecker {

    /**
     * Used as a key prefix in parseVersion's promo lookup and as the top-level key of the
     * per-version layout.
     */
    public static final String MC_VERSION = "26.1.2";

    /**
     * Each source gets up to three rounds, with 300, 600 and 900 ms sleeps after the failed
     * rounds, so a dead source costs at most 1.8 s of sleep plus timeouts.
     */
    private static final int MAX_RETRIES = 3;

    /** A single update source. */
    public static final class Source {
        /**
         * Copied into usedSource and the log when this source supplies the version.
         */
        public final String name;
        /** Direct URL to update.json. */
        final String direct;
        /** GitHub Contents API URL (for fallback). */
        final String api;

        /**
         * A null api means fetchWithRetry skips the contents-API fallback for this source.
         */
        Source(String name, String direct, String api) {
            this.name = name;
            this.direct = direct;
            this.api = api;
        }
    }

    /** The system property pud.update.url, when set, replaces the sources with that one address (tries and tests). */
    public static final Source[] SOURCES = System.getProperty("pud.update.url") != null
            ? new Source[]{new Source("Local", System.getProperty("pud.update.url"), null)} : new Source[]{
            new Source("GitHub",
                    "https://raw.githubusercontent.com/example-user/PuDragon/main/update.json",
                    "https://api.github.com/repos/example-user/PuDragon/contents/update.json"),
            new Source("Mirror",
                    "https://ghproxy.net/https://raw.githubusercontent.com/example-user/PuDragon/main/update.json",
                    null),
            new Source("Gitee",
                    "https://gitee.com/example-user/PuDragon/raw/main/update.json",
                    null)
    };

    /**
     * Written last on the success path, after the other results, so a reader that sees true also
     * sees those results through volatile ordering.
     */
    private static volatile boolean checkDone = false;
    private static volatile boolean hasUpdate = false;
    private static volatile String latestVersion = "";
    private static volatile String checkError = null;
    private static volatile String usedSource = "";
    /**
     * Set once admins have been messaged about an update. While it is false, a finished check is
     * not re-run; forceCheck clears it.
     */
    private static boolean notified = false;

    /**
     * Keeps a second worker from starting while one is in flight; the worker's finally block
     * clears it.
     */
    private static volatile boolean checkRunning = false;

    public static void checkForUpdate(net.minecraft.server.MinecraftServer server) {
        // A finished check returns early unless admins were already notified. So after a no-update
        // result only forceCheck triggers a recheck, while after a notification later calls
        // re-check without messaging again.
        if (checkDone && !notified) return;
        if (checkRunning) return;
        // The results are reset before the thread starts, so getStatusText reports "checking" at
        // once; usedSource keeps its previous value.
        checkDone = false;
        hasUpdate = false;
        latestVersion = "";
        checkError = null;
        checkRunning = true;

        Thread thread = new Thread(() -> {
            try {
                // Sources are tried in array order, and the loop breaks on the first one whose
                // body yields a non-empty version. Unparseable bodies are logged, and the next
                // source is tried.
                for (Source source : SOURCES) {
                    String body = fetchWithRetry(source);
                    if (body != null) {
                        String latest = parseVersion(body);
                        if (latest != null && !latest.isEmpty()) {
                            // Strips a leading "v" so GitHub-style tags compare cleanly, e.g.
                            // "v1.2.0" becomes "1.2.0".
                            latestVersion = latest.startsWith("v") ? latest.substring(1) : latest;
                            usedSource = source.name;
                            String current = Pu_Dragon.getVersion();
                            // Example: latest "1.2.0" against current "1.1.9" gives parts 1=1,
                            // then 2-1=1 > 0, so hasUpdate is true.
                            hasUpdate = compareVersions(latestVersion, current) > 0;
                            checkError = null;
                            checkDone = true;
                            Pu_Dragon.LOGGER.info(
                                    "[服务端更新检查] 源={} 最新={} 当前={} 有更新={}",
                                    usedSource, latestVersion, current, hasUpdate);
                            break;
                        } else {
                            Pu_Dragon.LOGGER.warn(
                                    "[服务端更新检查] 源={} 返回内容无法解析出版本号", source.name);
                        }
                    }
                }

                // All sources failed
                if (!checkDone) {
                    // Reached only when no source produced a version.
                    checkError = Lang.tr("pud.srv.err.failed");
                    checkDone = true;
                    Pu_Dragon.LOGGER.warn("[服务端更新检查] GitHub 与 Gitee 均不可用");
                }

                // Admins are messaged at most once until notified is cleared. notified is set even
                // when server is null, so no message follows on a later run.
                if (hasUpdate && !notified) {
                    notified = true;
                    if (server != null) {
                        // Collect online admins
                        List<ServerPlayer> ops = new ArrayList<>();
                        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                            // Only players with admin command permission are counted and messaged.
                            if (p.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
                                ops.add(p);
                            }
                        }
                        for (ServerPlayer op : ops) {
                            op.sendSystemMessage(
                                    Component.translatable("pud.srv.update.broadcast", latestVersion)
                            );
                        }
                        Pu_Dragon.LOGGER.info("检测到新版本 v{}（来源 {}），已通知 {} 名管理员",
                                latestVersion, usedSource, ops.size());
                    }
                }
            } catch (Throwable t) {
                // String.valueOf turns a null message into "null", which matches no keyword in
                // sanitizeError and so maps to the generic failed text, not the unknown one.
                checkError = sanitizeError(String.valueOf(t.getMessage()));
                checkDone = true;
            } finally {
                checkRunning = false;
            }
        }, "PuDragon-ServerUpdate");
        // Daemon, so a slow network call never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the first non-null body, or null after MAX_RETRIES rounds or an interrupt.
     */
    public static String fetchWithRetry(Source source) {
        int attempt = 1;
        while (attempt <= MAX_RETRIES) {
            String body = fetch(source.direct);
            if (body != null) return body;
            // API fallback
            if (source.api != null) {
                body = fetchApiContent(source.api);
                if (body != null) return body;
            }
            try {
                Thread.sleep(300L * attempt);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and gives up on this source; the caller then moves
                // to the next source.
                Thread.currentThread().interrupt();
                return null;
            }
            attempt++;
        }
        return null;
    }

    /**
     * Returns the response body only for HTTP 200; any other status or any exception gives null,
     * so callers treat every failure alike.
     */
    private static String fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "PuDragon-Server-Updater");
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != 200) return null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
                return sb.toString();
            }
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path, including the early non-200 return.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The contents API wraps the file in JSON whose "content" field is Base64 split across lines.
     * The whitespace is removed before decoding, and any parse or decode error yields null.
     */
    private static String fetchApiContent(String url) {
        String body = fetch(url);
        if (body == null) return null;
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (!json.has("content")) return null;
            String encoded = json.get("content").getAsString().replaceAll("\\s", "");
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries five layouts in fixed priority and returns the first hit. A body that is not a JSON
     * object, or matches no layout, gives null.
     */
    public static String parseVersion(String body) {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (Throwable t) {
            return null;
        }
        // 1) Top-level `latest_version` / `version` / `tag_name`
        String direct = firstString(json, "latest_version", "version", "tag_name");
        if (direct != null) return direct;

        // 2) Promos format: { "promos": { "26.1.2-latest": "1.0.0", ... } }
        if (json.has("promos") && json.get("promos").isJsonObject()) {
            JsonObject promos = json.getAsJsonObject("promos");
            // Example: {"26.1.2-latest":"1.0.1","26.1.2-recommended":"1.0.0"} returns "1.0.1",
            // because the latest key is listed first.
            String promo = firstString(promos,
                    MC_VERSION + "-latest", MC_VERSION + "-recommended", "latest", "recommended");
            if (promo != null) return promo;
        }

        // 3) MC-version-keys format: {"26.1.2": {"1.0.0": {...}, "1.0.1": {...}}}
        if (json.has(MC_VERSION) && json.get(MC_VERSION).isJsonObject()) {
            // find entry with highest version
            String best = null;
            // Keys are compared numerically, so "1.0.10" beats "1.0.9" (10 > 9), and it is the
            // key, not the value, that is returned.
            for (java.util.Map.Entry<String, JsonElement> entry
                    : json.getAsJsonObject(MC_VERSION).entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isEmpty()) continue;
                if (best == null || compareVersions(key, best) > 0) {
                    best = key;
                }
            }
            if (best != null) return best;
        }

        // 4) Any "*-latest" promo, then any "*-recommended" promo
        if (json.has("promos") && json.get("promos").isJsonObject()) {
            JsonObject promos = json.getAsJsonObject("promos");
            // Takes the first matching key in the object's iteration order, whatever Minecraft
            // version it names; every -latest entry is tried before any -recommended one.
            for (java.util.Map.Entry<String, JsonElement> entry : promos.entrySet()) {
                String k = entry.getKey();
                if (k != null && k.endsWith("-latest") && entry.getValue().isJsonPrimitive()) {
                    String v = entry.getValue().getAsString();
                    if (v != null && !v.isBlank()) return v;
                }
            }
            for (java.util.Map.Entry<String, JsonElement> entry : promos.entrySet()) {
                String k = entry.getKey();
                if (k != null && k.endsWith("-recommended") && entry.getValue().isJsonPrimitive()) {
                    String v = entry.getValue().getAsString();
                    if (v != null && !v.isBlank()) return v;
                }
            }
        }

        // 5) Last resort: scan nested objects and pick the highest version-like key
        String bestAny = null;
        for (java.util.Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            for (java.util.Map.Entry<String, JsonElement> v
                    : e.getValue().getAsJsonObject().entrySet()) {
                String k = v.getKey();
                if (k == null) continue;
                // Only dotted keys count as version-like, so plain words such as "promos" entries
                // without dots are ignored.
                if (!k.contains(".")) continue;
                if (bestAny == null || compareVersions(k, bestAny) > 0) bestAny = k;
            }
        }
        if (bestAny != null) return bestAny;

        return null;
    }

    /**
     * Returns the value of the first listed key whose value is a non-blank primitive. Objects,
     * arrays and JSON null are passed over.
     */
    private static String firstString(JsonObject obj, String... keys) {
        for (String k : keys) {
            if (obj.has(k)) {
                JsonElement e = obj.get(k);
                if (e.isJsonPrimitive()) {
                    String v = e.getAsString();
                    if (v != null && !v.isBlank()) return v;
                }
            }
        }
        return null;
    }

    /**
     * Maps an exception message to a localized category by substring, and the first match wins.
     * For example, "Connect timed out" yields the timeout text, because the timeout test comes
     * before the connect test.
     */
    private static String sanitizeError(String raw) {
        if (raw == null || raw.isEmpty()) return Lang.tr("pud.srv.err.unknown");
        String lower = raw.toLowerCase();
        if (lower.contains("timeout") || lower.contains("timed out"))
            return Lang.tr("pud.srv.err.timeout");
        if (lower.contains("refused") || lower.contains("connect"))
            return Lang.tr("pud.srv.err.connect");
        if (lower.contains("unknownhost") || lower.contains("dns"))
            return Lang.tr("pud.srv.err.dns");
        if (lower.contains("404") || lower.contains("not found"))
            return Lang.tr("pud.srv.err.notfound");
        if (lower.contains("403") || lower.contains("forbidden"))
            return Lang.tr("pud.srv.err.forbidden");
        if (lower.contains("500") || lower.contains("502") || lower.contains("503"))
            return Lang.tr("pud.srv.err.unavailable");
        if (lower.contains("ssl") || lower.contains("certificate"))
            return Lang.tr("pud.srv.err.ssl");
        if (lower.contains("io") || lower.contains("broken pipe"))
            return Lang.tr("pud.srv.err.io");
        return Lang.tr("pud.srv.err.failed");
    }

    /**
     * Clearing both flags gets past the early return in checkForUpdate and allows a fresh
     * notification. A check already running still wins, so the call can do nothing.
     */
    public static void forceCheck(net.minecraft.server.MinecraftServer server) {
        notified = false;
        checkDone = false;
        checkForUpdate(server);
    }

    /**
     * These getters read the shared volatile fields directly, so during a running check they show
     * the reset values.
     */
    public static boolean isCheckDone() {
        return checkDone;
    }

    public static boolean hasUpdate() {
        return hasUpdate;
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static String getCheckError() {
        return checkError;
    }

    public static String getUsedSource() {
        return usedSource;
    }

    /**
     * Non-digit, non-dot characters are stripped, and missing or empty parts count as 0; the
     * result is the first differing part's difference. Examples: "1.2" vs "1.2.0" gives 0, and
     * "1.0.0-beta2" becomes "1.0.02", ranking above "1.0.0". A part too large for int throws, and
     * the method reports 0.
     */
    public static int compareVersions(String v1, String v2) {
        try {
            String[] parts1 = v1.replaceAll("[^0-9.]", "").split("\\.");
            String[] parts2 = v2.replaceAll("[^0-9.]", "").split("\\.");
            int len = Math.max(parts1.length, parts2.length);
            for (int i = 0; i < len; i++) {
                int n1 = (i < parts1.length && !parts1[i].isEmpty()) ? Integer.parseInt(parts1[i]) : 0;
                int n2 = (i < parts2.length && !parts2[i].isEmpty()) ? Integer.parseInt(parts2[i]) : 0;
                if (n1 != n2) return n1 - n2;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Precedence is checking, then error, then update available, then up to date; the error text
     * is prefixed with the red formatting code.
     */
    public static String getStatusText() {
        if (!checkDone) return Lang.tr("pud.srv.status.checking");
        if (checkError != null) return "§c⚠ " + checkError;
        if (hasUpdate) return Lang.tr("pud.srv.status.available", latestVersion);
        return Lang.tr("pud.srv.status.latest");
    }
}
