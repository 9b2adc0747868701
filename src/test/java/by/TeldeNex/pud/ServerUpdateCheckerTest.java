package by.TeldeNex.pud;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.http;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/** /pud update check and status, and /pud version's status line, against a local update server (pud.update.url), answering and then gone. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerUpdateCheckerTest {
    /**
     * Order matters: the second test stops the server the first one reads. The served promos list
     * 1.2.0 as latest against the current 1.0.0.
     */
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon()
            .serving(Map.of("/update.json", "{\"promos\": {\"26.1.2-latest\": \"1.2.0\", \"26.1.2-recommended\": \"1.1.0\"}}"));

    /** Runs /pud update check and returns what the player was shown until the checker's thread ended. */
    private static List<String> checkAndWait() throws InterruptedException {
        List<String> shown = new ArrayList<>(host().command("/pud update check"));
        shown.addAll(waitForCheck());
        return shown;
    }

    /** Waits until the checker's thread ended; what the player was shown. */
    private static List<String> waitForCheck() throws InterruptedException {
        // The check runs on the thread named PuDragon-ServerUpdate; its ending marks the check as
        // done. The extra tick lets the server pass on what the check left before the output is
        // read.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("PuDragon-ServerUpdate"))));
        host().tick(1);
        return host().output();
    }

    private static List<String> status() { return host().command("/pud update status"); }

    @Test
    @Order(1)
    void aNewerVersionIsShownByStatusAndBroadcastToAdminsOnly() throws InterruptedException {
        // The output of the check started with the server is drained, so checkAndWait sees only
        // its own.
        waitForCheck(); // the check the server's start began
        assertTrue(host().command("/pud version").contains("Update status: Update available: v1.2.0"));
        // Level 2 may start a check, but the result is broadcast only to level 4, so only the
        // start line shows.
        player().setPermissionLevel(2); // may run the check, is no admin
        assertEquals(List.of("Checking for updates..."), checkAndWait());
        player().setPermissionLevel(4);
        assertEquals(List.of("Checking for updates...", "PU Dragon update available: v1.2.0"), checkAndWait());
        assertEquals(List.of("=== Update status ===", "Current version: 1.0.0", "Latest version: v1.2.0",
                "Status: Update available: v1.2.0", "Use /pud update check to check again"), status());
        assertTrue(host().command("/pud version").contains("Update status: Update available: v1.2.0"));
    }

    @Test
    @Order(2)
    void withNoServerAnsweringTheStatusShowsTheFailure() throws InterruptedException {
        // Stopped at once, so nothing answers and the next check fails with latest unknown.
        http().stop(0);
        assertEquals(List.of("Checking for updates..."), checkAndWait());
        assertEquals(List.of("=== Update status ===", "Current version: 1.0.0", "Latest version: unknown",
                "Status: ⚠ Update check failed", "Use /pud update check to check again"), status());
    }
}
