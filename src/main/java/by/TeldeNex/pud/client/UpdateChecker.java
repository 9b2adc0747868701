package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.ServerUpdateChecker;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.util.Lang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Client update check. It reads the same update.json sources as ServerUpdateChecker, with its
 * fetch and version parsing, and keeps the update prompt's state: dismissed for this session,
 * one version skipped, or prompts turned off (stored in the client config's changelog prompt
 * switch).
 */
public final class UpdateChecker {
    private UpdateChecker() {}

    /** Release page used when update.json names no homepage. */
    private static final String DEFAULT_PAGE = "https://downloads.example/releases";

    private static volatile boolean started = false;
    private static volatile boolean running = false;
    private static volatile boolean checkDone = false;
    private static volatile boolean hasUpdate = false;
    private static volatile String latestVersion = "";
    private static volatile String usedSource = "";
    private static volatile String checkError = null;
    private static volatile String projectPage = DEFAULT_PAGE;
    private static volatile List<String> changelog = List.of();
    /** Set by each check that finds an update; shouldPrompt consumes it. */
    private static volatile boolean promptPending = false;
    private static boolean dismissed = false;
    /** Kept for this session only: the client config has no place for it. */
    private static String skippedVersion = "";

    /** Starts the check once per session; cheap to call every tick. */
    public static void checkForUpdate() {
        checkForUpdate(false);
    }

    /** With force, checks again even if a check already ran; never runs two at once. */
    public static synchronized void checkForUpdate(boolean force) {
        // Synchronized with the running flag, so a forced check never starts while another is
        // still running.
        if (running || (started && !force)) return;
        started = true;
        running = true;
        // Reset before the thread starts, so the status reads "checking" right away.
        checkDone = false;
        checkError = null;
        Thread thread = new Thread(UpdateChecker::runCheck, "PuDragon-ClientUpdate");
        // A daemon thread, so a slow fetch never keeps the game process alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void runCheck() {
        try {
            for (ServerUpdateChecker.Source source : ServerUpdateChecker.SOURCES) {
                String body = ServerUpdateChecker.fetchWithRetry(source);
                String latest = body != null ? ServerUpdateChecker.parseVersion(body) : null;
                // A source that fails or has no version is skipped; the first usable one wins.
                if (latest == null || latest.isEmpty()) continue;
                // The body is parsed again here. A body that is not a JSON object throws, and the
                // catch reports failure without trying further sources.
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                JsonElement home = json.get("homepage");
                projectPage = home != null && home.isJsonPrimitive() ? home.getAsString() : DEFAULT_PAGE;
                // The changelog is looked up with the raw version string, before any "v" is
                // stripped.
                changelog = changelogOf(json, latest);
                // "v1.2.0" becomes "1.2.0", so comparing and skipping use the bare version.
                latestVersion = latest.startsWith("v") ? latest.substring(1) : latest;
                usedSource = source.name;
                hasUpdate = ServerUpdateChecker.compareVersions(latestVersion, Pu_Dragon.getVersion()) > 0;
                // Each check re-arms the prompt, so a forced recheck can prompt again.
                promptPending = hasUpdate;
                Pu_Dragon.LOGGER.info("[Client update check] source={} latest={} update={}", usedSource, latestVersion, hasUpdate);
                return;
            }
            // Reached only when every source gave nothing usable.
            checkError = Lang.tr("pud.srv.err.failed");
        } catch (Throwable t) {
            Pu_Dragon.LOGGER.warn("[Client update check] failed: {}", t.toString());
            checkError = Lang.tr("pud.srv.err.failed");
        } finally {
            // Cleared even on failure, so a forced check can start again afterwards.
            checkDone = true;
            running = false;
        }
    }

    /**
     * The notes of one version in the update.json per-Minecraft-version map
     * ({"26.1.2": {"1.2.0": "notes"}}): a string split into lines, or an array of lines.
     */
    private static List<String> changelogOf(JsonObject json, String version) {
        List<String> out = new ArrayList<>();
        JsonElement byMc = json.get(ServerUpdateChecker.MC_VERSION);
        JsonElement notes = byMc != null && byMc.isJsonObject() ? byMc.getAsJsonObject().get(version) : null;
        if (notes == null) return out;
        if (notes.isJsonArray()) {
            for (JsonElement line : notes.getAsJsonArray()) {
                if (line.isJsonPrimitive()) out.add(line.getAsString());
            }
        } else if (notes.isJsonPrimitive()) {
            // \R splits on any line break. An empty string gives one empty line.
            out.addAll(List.of(notes.getAsString().split("\\R")));
        }
        return out;
    }

    /** True once per check that found an update, unless dismissed, skipped or turned off. */
    public static synchronized boolean shouldPrompt() {
        if (!promptPending) return false;
        // The pending flag is consumed even when the prompt is suppressed, so it cannot fire later
        // from the same check.
        promptPending = false;
        // The config switch is read on each call, so disabling it elsewhere takes effect at the
        // next check.
        return hasUpdate && !dismissed && !ModConfigClient.changelogPromptDisabled
                && !latestVersion.equals(skippedVersion);
    }

    /** No more prompts until the game restarts. */
    public static void dismissTemporary() {
        dismissed = true;
        promptPending = false;
    }

    /** No prompt for the current latest version; a newer one prompts again. */
    public static void skipThisVersion() {
        skippedVersion = latestVersion;
        promptPending = false;
    }

    /** No more automatic prompts, kept in the client config. */
    public static void disablePermanently() {
        ModConfigClient.changelogPromptDisabled = true;
        ModConfigClient.saveClientConfig();
        promptPending = false;
    }

    public static boolean hasUpdate() { return hasUpdate; }
    public static String getLatestVersion() { return latestVersion; }
    public static String getUsedSource() { return usedSource; }
    public static String getProjectPage() { return projectPage; }
    public static List<String> getChangelog() { return changelog; }

    /** Empty until the first check starts; the settings screen then shows the mod version. */
    public static String getStatusText() {
        if (!started) return "";
        if (!checkDone) return Lang.tr("pud.srv.status.checking");
        // §c makes the warning red.
        if (checkError != null) return "§c⚠ " + checkError;
        if (hasUpdate) return Lang.tr("pud.srv.status.available", latestVersion);
        return Lang.tr("pud.srv.status.latest");
    }

    /** RGB of the status line. */
    public static int getStatusColor() {
        if (!started || !checkDone) return 0xAAAAAA;
        if (checkError != null) return 0xFF5555;
        if (hasUpdate) return 0xFFC845;
        return 0x55FF55;
    }

    /** Rows of {label, url}; a blank url has no channel yet, an all-digit one is a QQ group. */
    public static String[][] feedbackLinks() {
        return new String[][]{
                {Lang.tr("gui.pud.feedback.link.github"), "https://github.com/example-user/PuDragon/issues"},
                {Lang.tr("gui.pud.feedback.link.gitee"), "https://gitee.com/example-user/PuDragon/issues"},
                {Lang.tr("gui.pud.feedback.link.qq"), ""}
        };
    }
}
