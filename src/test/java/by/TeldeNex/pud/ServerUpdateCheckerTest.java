package by.TeldeNex.pud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.config.FreshRun;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /pud update check and status against a local update server (pud.update.url), answering and then gone. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerUpdateCheckerTest {
    private static HttpServer updates;
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        FreshRun.clean();
        updates = FreshRun.serve(Map.of("/update.json", "{\"promos\": {\"26.1.2-latest\": \"1.2.0\", \"26.1.2-recommended\": \"1.1.0\"}}"));
        System.setProperty("pud.update.url", FreshRun.url(updates, "/update.json")); // before ServerUpdateChecker loads
        host = FreshRun.start(4);
    }

    @AfterAll
    static void stop() throws IOException {
        host.stop();
        updates.stop(0);
        FreshRun.clean(); // later classes of a shared run folder start from no files
    }

    /** Runs /pud update check and returns what the player was shown until the checker's thread ended. */
    private static List<String> checkAndWait() throws InterruptedException {
        List<String> shown = new ArrayList<>(host.command("/pud update check"));
        assertTrue(FreshRun.tickUntil(host, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("PuDragon-ServerUpdate"))));
        host.tick(1);
        shown.addAll(host.output());
        return shown;
    }

    private static List<String> status() { return host.command("/pud update status"); }

    @Test
    @Order(1)
    void aNewerVersionIsShownByStatusAndBroadcastToAdminsOnly() throws InterruptedException {
        host.player().setPermissionLevel(2); // may run the check, is no admin
        assertEquals(List.of("Checking for updates..."), checkAndWait());
        host.player().setPermissionLevel(4);
        assertEquals(List.of("Checking for updates...", "PU Dragon update available: v1.2.0"), checkAndWait());
        assertEquals(List.of("=== Update status ===", "Current version: 1.0.0", "Latest version: v1.2.0",
                "Status: Update available: v1.2.0", "Use /pud update check to check again"), status());
    }

    @Test
    @Order(2)
    void withNoServerAnsweringTheStatusShowsTheFailure() throws InterruptedException {
        updates.stop(0);
        assertEquals(List.of("Checking for updates..."), checkAndWait());
        assertEquals(List.of("=== Update status ===", "Current version: 1.0.0", "Latest version: unknown",
                "Status: ⚠ Update check failed", "Use /pud update check to check again"), status());
    }
}
