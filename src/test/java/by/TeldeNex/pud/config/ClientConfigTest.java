package by.TeldeNex.pud.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.network.EffectVisibilityManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client TOML (config/pu_dragon-client.toml) and the effect-visibility preference it holds. */
class ClientConfigTest {
    private static StandInHost host;
    private static Path file;

    @BeforeAll
    static void start() throws IOException {
        FreshRun.clean();
        host = FreshRun.start(4);
        file = FreshRun.dir().resolve("config/pu_dragon-client.toml");
    }

    @AfterAll
    static void stop() throws IOException {
        host.stop();
        FreshRun.clean(); // later classes of a shared run folder start from no files
    }

    private static void openSettings(String tab) {
        host.tick(1); // a tick with the key up re-arms the settings key after an earlier opening
        host.key("open_settings");
        host.click(tab);
    }

    @Test
    void theFileIsWrittenWithDefaultsAndAnEditShowsInTheSettingsScreen() throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains("block_glow_chance = 0.15"), text);

        Files.writeString(file, text.replace("block_glow_chance = 0.15", "block_glow_chance = 0.5"));
        assertTrue(FreshRun.tickUntil(host, () -> ModConfigClient.particleBlockGlowChance == 0.5)); // the watcher's reload
        openSettings("Visual");
        assertTrue(host.screen().contains("[EditBox] 0.5"), host.screen().toString());
        host.press("escape");
    }

    @Test
    void hidingMyEffectsIsSavedAndReachesTheServerAndTheClients() throws Exception {
        openSettings("Effects");
        host.minecraft().screen.mouseScrolled(100, 150, 0, -3); // the row sits below the page's visible band
        host.click("Show my effects to others");
        assertTrue(Files.readString(file).contains("show_my_effects_to_others = false"));
        host.tick(1); // EffectVisibilityPayload to the server, whose sync comes back to the client
        assertFalse(EffectVisibilityManager.isEffectVisible(host.player().getUUID()));
        assertFalse(EffectVisibilityClientCache.isVisible(host.player().getUUID()));
        host.press("escape");
    }
}
