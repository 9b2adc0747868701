package by.TeldeNex.pud.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server TOML (serverconfig/PU Dragon/pu_dragon_server.toml): read at start, read again when edited, written by the commands and the settings screen. */
class ServerConfigTest {
    private static StandInHost host;
    private static Path file;

    @BeforeAll
    static void start() throws IOException {
        FreshRun.clean();
        // A file from an earlier start with one value changed by hand and the rest missing.
        FreshRun.write("serverconfig/PU Dragon/pu_dragon_server.toml", "[nuclear_blast]\n\texplosion_power = 50.0\n");
        file = FreshRun.dir().resolve("serverconfig/PU Dragon/pu_dragon_server.toml");
        host = FreshRun.start(4);
    }

    @AfterAll
    static void stop() throws IOException {
        host.stop();
        FreshRun.clean(); // later classes of a shared run folder start from no files
    }

    private static String value(String key) { return host.command("/pud config " + key).get(0); }

    private static String line(String tomlKey) throws IOException {
        return Files.readAllLines(file).stream().map(String::strip).filter(l -> l.startsWith(tomlKey + " = ")).findFirst().orElse("(none)");
    }

    @Test
    void theFileIsReadAtStartCompletedWithDefaultsAndReadAgainWhenEdited() throws Exception {
        assertEquals("nuclearBlastExplosionPower = 50.0", value("nuclearBlastExplosionPower"));
        assertEquals("explosion_power = 50.0", line("explosion_power"));
        assertEquals("fire_damage = 10.0", line("fire_damage")); // a key the file lacked, written with its default

        Files.writeString(file, Files.readString(file).replace("explosion_power = 50.0", "explosion_power = 55.0"));
        // NeoForge's config watcher reads the edited file and posts ModConfigEvent.Reloading; ModConfig bakes it.
        assertTrue(FreshRun.tickUntil(host, () -> value("nuclearBlastExplosionPower").equals("nuclearBlastExplosionPower = 55.0")));
    }

    @Test
    void theCommandsAndTheSettingsScreenSaveTheFile() throws Exception {
        assertEquals(List.of("radiationBaseEnv set to 42"), host.command("/pud config radiationBaseEnv 42"));
        assertEquals("base_env_radiation = 42", line("base_env_radiation"));
        host.command("/pud config set radiation_difficulty 3");
        assertEquals("radiation_difficulty = 3", line("radiation_difficulty"));

        // The settings screen's server page in single-player: edit the blast radius and confirm it.
        host.key("open_settings");
        host.click("Server");
        host.click("400.0");
        host.press("end");
        for (int i = 0; i < 5; i++) host.press("backspace");
        host.type("450");
        host.click("✓");
        assertEquals("blast_radius = 450.0", line("blast_radius"));
        assertEquals("nuclearBlastRadius = 450.0", value("nuclearBlastRadius"));
    }
}
