package by.TeldeNex.pud.client;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.client.gui.ChangelogScreen;
import by.TeldeNex.pud.client.gui.FeedbackScreen;
import by.TeldeNex.pud.client.gui.PuDragonSettingsScreen;
import by.TeldeNex.pud.client.gui.UpdatePromptScreen;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.util.Util;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The client's side of the update check with a local server behind pud.update.url and pud.changelog.url: the prompt and its feedback
 * key, the changelog shown once per version, and the release link of the settings screen (the feedback links themselves are
 * PanelScreensTest's). One session, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckerTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().serving(Map.of(
            "/update.json", "{\"latest_version\": \"1.2.0\", \"26.1.2\": {\"1.2.0\": [\"Faster breath\", \"Quieter Geiger counter\"]}}",
            "/CHANGELOG.md", "# Changelog\n\n## 1.2.0\n- Faster breath\n"));

    @Test
    @Order(1)
    void theCheckFindsTheNewerVersionAndThePromptOpens() throws InterruptedException {
        assertTrue(waitFor(() -> host().minecraft().screen instanceof UpdatePromptScreen)); // the check starts at the first client tick
        List<String> shown = host().screen();
        assertTrue(shown.contains("Current: 1.0.0  Latest: 1.2.0  (from Local)"), shown.toString());
        assertTrue(shown.contains("Quieter Geiger counter"), shown.toString());
        host().press("53"); // 5: feedback
        assertInstanceOf(FeedbackScreen.class, host().minecraft().screen);
        host().press("escape");
    }

    @Test
    @Order(2)
    void theChangelogIsFetchedShownAndRecordedWhenTheSettingsOpen() throws Exception {
        host().tick(1);
        host().key("open_settings");
        assertTrue(waitFor(() -> host().minecraft().screen instanceof ChangelogScreen));
        assertTrue(host().screen().stream().anyMatch(l -> l.contains("Faster breath")), host().screen().toString());
        assertTrue(Files.readString(Path.of("config/pu_dragon-client.toml")).contains("changelog_shown_version = \"1.0.0\""));
    }

    @Test
    @Order(3)
    void theUpdateLineOfTheSettingsOpensTheReleasePage() throws InterruptedException {
        host().press("escape"); // back to the settings
        assertTrue(host().minecraft().screen instanceof PuDragonSettingsScreen);
        // opening the settings started a check of its own; the line reads "Checking" until it ends
        assertTrue(waitFor(() -> host().screen().contains("Update available: v1.2.0")), host().screen().toString());
        host().click("Update available: v1.2.0");
        assertEquals("https://downloads.example/releases", Util.OS.OPENED.get(Util.OS.OPENED.size() - 1));
    }
}
