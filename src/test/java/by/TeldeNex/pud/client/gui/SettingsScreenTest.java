/*
 * Tests the settings screen through the shared game host. Each change is checked both in
 * ModConfigClient's static fields and in the client TOML, which clientToml() parses from disk on
 * every call. Switches are clicked by their label and must change the file at once. Number fields
 * take typed text and are committed by their ✓ button; an emptied box keeps its old value and an
 * out-of-range entry is clamped. close() runs after each test so that none starts with a screen
 * left open.
 */
package by.TeldeNex.pud.client.gui;

import static by.TeldeNex.pud.TestGame.closeScreens;
import static by.TeldeNex.pud.TestGame.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.client.UpdateChecker;
import by.TeldeNex.pud.config.ModConfigClient;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** F4's settings screen: its switches and number fields, as the screen's own mouse and key handlers take them, saved to the client TOML. */
class SettingsScreenTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2);

    @AfterEach
    void close() { closeScreens(); }

    private static Config clientToml() throws IOException {
        // The file is read and parsed again on every call, so a read right after a click sees what
        // that click wrote.
        return TomlFormat.instance().createParser().parse(Files.readString(Path.of("config/pu_dragon-client.toml").toAbsolutePath()));
    }

    @Test
    void f4OpensTheSettingsAndASwitchThereIsSavedToTheClientToml() throws IOException {
        host().key("open_settings");
        assertInstanceOf(PuDragonSettingsScreen.class, host().minecraft().screen);
        assertTrue(host().screen().contains("[SwitchPill] Radiation particles"), host().screen().toString());
        // The switch is flipped twice, so whatever value it starts with, it ends where it began.
        boolean before = ModConfigClient.radiationParticlesEnabled;
        host().click("Radiation particles");
        assertEquals(!before, clientToml().<Boolean>get("particles.enabled"));
        host().click("Radiation particles");
        assertEquals(before, clientToml().<Boolean>get("particles.enabled"));
        host().key("open_settings"); // the same key closes it, saving
        assertNull(host().minecraft().screen);
        assertTrue(host().output().contains("[overlay] Settings saved"));
    }

    @Test
    void theTitleScreenHasTheSettingsButton() {
        // title() puts the client on the title screen, where the settings button must be listed.
        host().title();
        assertTrue(host().screen().contains("[Button] PU Dragon Settings"), host().screen().toString()); // TitleScreenMixin
        host().click("PU Dragon Settings");
        assertInstanceOf(PuDragonSettingsScreen.class, host().minecraft().screen);
    }

    @Test
    void anEmptyFieldKeepsItsValueAndAnOutOfRangeOneIsHeldToTheLimit() throws IOException {
        host().key("open_settings");
        double before = ModConfigClient.particleBlockGlowChance;
        host().click(String.format("%.1f", before)); // the block glow chance box, then its ✓
        // Five backspaces are more than a short formatted value such as 0.3 needs, so the box is
        // empty when ✓ commits it.
        for (int i = 0; i < 5; i++) host().press("backspace");
        host().click("✓ #1");
        assertEquals(before, ModConfigClient.particleBlockGlowChance);
        host().click("");
        // 7 is above the chance's upper limit of 1.0, so it is held to 1.0 in memory, in the file
        // and in the box's own text.
        host().type("7");
        host().click("✓ #1");
        assertEquals(1.0, ModConfigClient.particleBlockGlowChance);
        assertEquals(1.0, clientToml().<Double>get("particles.block_glow_chance"));
        assertTrue(host().screen().contains("[EditBox] 1.0"), host().screen().toString());
    }

    @Test
    void anEditOutlivesTheStatusPollsWhileTheScreensUpdateCheckEnds() throws InterruptedException {
        host().key("open_settings");
        // The status read right after opening is the checking text; the wait below ends once the
        // screen's own update check replaces it.
        String checking = UpdateChecker.getStatusText();
        host().click(String.format("%.1f", ModConfigClient.particleBlockGlowChance));
        for (int i = 0; i < 5; i++) host().press("backspace");
        assertTrue(TestGame.waitFor(() -> !UpdateChecker.getStatusText().equals(checking)));
        // Twenty-one more ticks of status polls pass while the box is still emptied. The text
        // typed afterwards must still land in that same box and commit.
        host().tick(21);
        host().type("0.5");
        host().click("✓ #1");
        assertEquals(0.5, ModConfigClient.particleBlockGlowChance);
    }
}
