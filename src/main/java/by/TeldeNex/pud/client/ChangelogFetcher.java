/*
 * Downloads the changelog text by trying a fixed list of addresses in order and returning the
 * first non-blank body, or a red-formatted translated offline message when every address fails.
 * fetchAsync runs fetch on a background thread and hands the result to a callback. fetchFromUrl
 * performs one HTTP GET and unwraps the Base64 content field when the reply is a JSON object
 * rather than raw text.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * 从仓库拉取更新日志（支持 Gitee/镜像/GitHub）。
 */
public final class ChangelogFetcher {

    private static final String API_URL =
            "https://api.github.com/repos/example-dev/PuDragon/contents/CHANGELOG.md";
    private static final String RAW_URL =
            "https://raw.githubusercontent.com/example-dev/PuDragon/main/CHANGELOG.md";
    private static final String MIRROR_URL =
            "https://ghproxy.net/https://raw.githubusercontent.com/example-dev/PuDragon/main/CHANGELOG.md";
    /** Gitee 镜像 */
    private static final String GITEE_URL =
            "https://gitee.com/example-dev/PuDragon/raw/main/CHANGELOG.md";
    /** The system property pud.changelog.url, when set, is the only address tried (tries and tests). */
    private static final String LOCAL_URL = System.getProperty("pud.changelog.url");
    /**
     * Asks the contents API for the raw file; the JSON branch in fetchFromUrl covers replies that
     * still come back as a JSON object.
     */
    private static final String ACCEPT = "application/vnd.github.raw+json";

    private ChangelogFetcher() {}

    /**
     * The callback runs on the new background thread, not the game thread, and always gets a
     * non-null string; with a null callback the result is dropped.
     */
    public static void fetchAsync(Consumer<String> callback) {
        Thread thread = new Thread(() -> {
            String text = fetch();
            if (callback != null) {
                callback.accept(text);
            }
        }, "PuDragon-Changelog");
        // Daemon, so a slow download can't keep the process alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    public static String fetch() {
        // Each address can wait up to 10 s to connect and 10 s per read, so a fully offline run
        // across four addresses can block this thread for a long time.
        String[] urls = LOCAL_URL != null ? new String[]{LOCAL_URL} : new String[]{MIRROR_URL, GITEE_URL, API_URL, RAW_URL};
        for (String url : urls) {
            try {
                String content = fetchFromUrl(url);
                if (content != null && !content.trim().isEmpty()) {
                    Pu_Dragon.LOGGER.info("更新日志已从仓库拉取: {}", url);
                    return content;
                }
            } catch (Exception e) {
                // Any failure, including malformed JSON or Base64, is logged at debug level and
                // the next address is tried.
                Pu_Dragon.LOGGER.debug("更新日志端点失败 [{}]: {}", url, e.getMessage());
            }
        }
        Pu_Dragon.LOGGER.warn("从仓库拉取更新日志失败，已提示玩家检查网络");
        // §c is the game's red formatting code, so callers can show the string as it is.
        return "§c" + Component.translatable("gui.pud.changelog.offline").getString();
    }

    private static String fetchFromUrl(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        conn.setRequestProperty("User-Agent", "PuDragon-Mod");
        conn.setRequestProperty("Accept", ACCEPT);
        conn.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");

        // Any status other than 200 returns null, which fetch treats like an empty body and moves
        // on.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line terminators, so each line is rejoined with '\n': CRLF text comes
            // out with LF and the result always ends in a newline.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }

        String body = sb.toString();
        if (body.trim().startsWith("{")) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("content")) {
                // The Base64 may be wrapped across lines, so all whitespace is stripped before
                // decoding; a JSON body without a content field falls through and is returned
                // unchanged.
                String b64 = json.get("content").getAsString().replaceAll("\\s", "");
                return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
            }
        }
        return body;
    }
}
