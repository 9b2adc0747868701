package by.TeldeNex.pud.config;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The server TOML (serverconfig/PU Dragon/pu_dragon_server.toml): read at start, read again when edited, written by the settings screen
 *  (the /pud config commands that write it are ModCommandsTest's). */
class ServerConfigTest {
    private static final Path FILE = Path.of("serverconfig/PU Dragon/pu_dragon_server.toml");
    // A file from an earlier start with one value changed by hand and the rest missing.
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().file(FILE.toString(), "[nuclear_blast]\n\texplosion_power = 50.0\n");

    /**
     * The first line the command returns, in the form "key = value".
     */
    private static String value(String key) { return host().command("/pud config " + key).get(0); }

    private static String line(String tomlKey) throws IOException {
        // strip() removes the TOML indentation (the seeded file indents with a tab); "(none)"
        // makes a missing key show in the failure message instead of throwing.
        return Files.readAllLines(FILE).stream().map(String::strip).filter(l -> l.startsWith(tomlKey + " = ")).findFirst().orElse("(none)");
    }

    @Test
    void theFileIsReadAtStartCompletedWithDefaultsAndReadAgainWhenEdited() throws Exception {
        assertEquals("nuclearBlastExplosionPower = 50.0", value("nuclearBlastExplosionPower"));
        assertEquals("explosion_power = 50.0", line("explosion_power"));
        assertEquals("fire_damage = 10.0", line("fire_damage")); // a key the file lacked, written with its default

        Files.writeString(FILE, Files.readString(FILE).replace("explosion_power = 50.0", "explosion_power = 55.0"));
        // NeoForge's config watcher reads the edited file and posts ModConfigEvent.Reloading; ModConfig bakes it.
        assertTrue(waitFor(() -> value("nuclearBlastExplosionPower").equals("nuclearBlastExplosionPower = 55.0")));
    }

    @Test
    void theSettingsScreensServerPageSavesTheFile() throws Exception {
        // The settings screen's server page in single-player: edit the blast radius and confirm it.
        host().key("open_settings");
        host().click("Server");
        // Clicks the blast radius box by its current text, 400.0.
        host().click("400.0");
        host().press("end");
        // Five backspaces after End clear the five characters of "400.0", so "450" is the whole
        // entry.
        for (int i = 0; i < 5; i++) host().press("backspace");
        host().type("450");
        host().click("✓");
        // The value typed as 450 is saved as 450.0.
        assertEquals("blast_radius = 450.0", line("blast_radius"));
        assertEquals("nuclearBlastRadius = 450.0", value("nuclearBlastRadius"));
    }

    @Test
    void thePhase2SwitchesOfTheBlastAndTheNukeAreSavedApart() throws Exception {
        // Only the nuke's switch is turned off; the blast has its own key, which must stay true.
        host().command("/pud config tacticalNukePhase2EffectsEnabled false");
        assertEquals("nuclear_blast_enabled = true", line("nuclear_blast_enabled"));
        assertEquals("tactical_nuke_enabled = false", line("tactical_nuke_enabled"));
    }
}
