package by.TeldeNex.pud.config;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.network.EffectVisibilityManager;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The client TOML (config/pu_dragon-client.toml) and the effect-visibility preference it holds. */
class ClientConfigTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private static final Path FILE = Path.of("config/pu_dragon-client.toml");

    private static void openSettings(String tab) {
        host().tick(1); // a tick with the key up re-arms the settings key after an earlier opening
        host().key("open_settings");
        host().click(tab);
    }

    @Test
    void theFileIsWrittenWithDefaultsAndAnEditShowsInTheSettingsScreen() throws Exception {
        String text = Files.readString(FILE);
        assertTrue(text.contains("block_glow_chance = 0.15"), text);

        // The file is edited directly, as a user would edit it, not through the mod's own code.
        Files.writeString(FILE, text.replace("block_glow_chance = 0.15", "block_glow_chance = 0.5"));
        assertTrue(waitFor(() -> ModConfigClient.particleBlockGlowChance == 0.5)); // the watcher's reload
        openSettings("Visual");
        assertTrue(host().screen().contains("[EditBox] 0.5"), host().screen().toString());
        // Closes the screen so that the next opening starts with no screen shown.
        host().press("escape");
    }

    @Test
    void hidingMyEffectsIsSavedAndReachesTheServerAndTheClients() throws Exception {
        openSettings("Effects");
        host().minecraft().screen.mouseScrolled(100, 150, 0, -3); // the row sits below the page's visible band
        host().click("Show my effects to others");
        // The file is checked straight after the click with no tick, so the save happens on the
        // click itself.
        assertTrue(Files.readString(FILE).contains("show_my_effects_to_others = false"));
        host().tick(1); // EffectVisibilityPayload to the server, whose sync comes back to the client
        assertFalse(EffectVisibilityManager.isEffectVisible(player().getUUID()));
        assertFalse(EffectVisibilityClientCache.isVisible(player().getUUID()));
        host().press("escape");
    }

    @Test
    void theNukeRemoteViewSwitchIsSaved() throws Exception {
        openSettings("HUD");
        host().minecraft().screen.mouseScrolled(100, 150, 0, -3); // below the page's visible band too
        host().click("Nuke remote view");
        assertTrue(Files.readString(FILE).contains("enable_nuke_remote_view = false"));
        assertFalse(ModConfigClient.enableNukeRemoteView);
        host().press("escape");
        // The screen's first opening records the changelog as shown, which saves the file again, a tick after its fetch.
        assertTrue(waitFor(() -> Pu_Dragon.getVersion().equals(ModConfigClient.changelogShownVersion)));
    }
}
