package by.TeldeNex.pud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.client.gui.ChangelogScreen;
import by.TeldeNex.pud.client.gui.FeedbackScreen;
import by.TeldeNex.pud.client.gui.PuDragonSettingsScreen;
import by.TeldeNex.pud.client.gui.UpdatePromptScreen;
import by.TeldeNex.pud.config.FreshRun;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.minecraft.util.Util;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's side of the update check with a local server behind pud.update.url and pud.changelog.url: the prompt, the feedback
 * links, the changelog shown once per version, and the release link of the settings screen. One session, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckerTest {
    private static HttpServer server;
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        FreshRun.clean();
        server = FreshRun.serve(Map.of(
                "/update.json", "{\"latest_version\": \"1.2.0\", \"26.1.2\": {\"1.2.0\": [\"Faster breath\", \"Quieter Geiger counter\"]}}",
                "/CHANGELOG.md", "# Changelog\n\n## 1.2.0\n- Faster breath\n"));
        System.setProperty("pud.update.url", FreshRun.url(server, "/update.json"));
        System.setProperty("pud.changelog.url", FreshRun.url(server, "/CHANGELOG.md"));
        host = FreshRun.start(4);
    }

    @AfterAll
    static void stop() throws IOException {
        host.stop();
        server.stop(0);
        FreshRun.clean(); // later classes of a shared run folder start from no files
    }

    @Test
    @Order(1)
    void theCheckFindsTheNewerVersionAndThePromptOpens() throws InterruptedException {
        assertTrue(FreshRun.tickUntil(host, () -> host.minecraft().screen instanceof UpdatePromptScreen)); // the check starts at the first client tick
        List<String> shown = host.screen();
        assertTrue(shown.contains("Current: 1.0.0  Latest: 1.2.0  (from Local)"), shown.toString());
        assertTrue(shown.contains("Quieter Geiger counter"), shown.toString());
    }

    @Test
    @Order(2)
    void aFeedbackLinkGoesToTheBrowserOpener() {
        host.press("53"); // 5: feedback
        assertTrue(host.minecraft().screen instanceof FeedbackScreen);
        host.press("49"); // 1: the first link
        assertEquals(List.of("https://github.com/example-user/PuDragon/issues"), Util.OS.OPENED);
        host.press("escape");
    }

    @Test
    @Order(3)
    void theChangelogIsFetchedShownAndRecordedWhenTheSettingsOpen() throws Exception {
        host.tick(1);
        host.key("open_settings");
        assertTrue(FreshRun.tickUntil(host, () -> host.minecraft().screen instanceof ChangelogScreen));
        assertTrue(host.screen().stream().anyMatch(l -> l.contains("Faster breath")), host.screen().toString());
        assertTrue(Files.readString(FreshRun.dir().resolve("config/pu_dragon-client.toml")).contains("changelog_shown_version = \"1.0.0\""));
    }

    @Test
    @Order(4)
    void theUpdateLineOfTheSettingsOpensTheReleasePage() {
        host.press("escape"); // back to the settings
        assertTrue(host.minecraft().screen instanceof PuDragonSettingsScreen);
        host.click("Update available: v1.2.0");
        assertEquals("https://downloads.example/releases", Util.OS.OPENED.get(Util.OS.OPENED.size() - 1));
    }
}
