/*
 * Drives three client screens through the shared game host as a player would: the HUD layout
 * editor, the guide book and the feedback screen. The layout test reads and writes slot 0 of
 * ModConfigClient's HUD arrays, which belongs to the radiation panel. Every test leaves state the
 * next one could see, so close() shuts any open screen after each test, and the layout test clears
 * the hidden flag it saved.
 */
package by.TeldeNex.pud.client.gui;

import static by.TeldeNex.pud.TestGame.closeScreens;
import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.config.ModConfigClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The HUD layout editor, the guide book and the feedback screen, driven as the player drives them. */
class PanelScreensTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2);

    @AfterEach
    void close() { closeScreens(); }

    /** The radiation panel's lower left corner (its top overlaps the radiation notice's box, which takes clicks first). */
    private static int[] radiationPanelCorner() {
        int w = host().minecraft().screen.width;
        // Mirrors where the panel is drawn. When it is anchored right, its left edge is the screen
        // width less the panel width and X offset; otherwise it is the X offset itself. With width
        // 400, panel width 100 and offset 10 the edge is 290, and the point returned is (294, offY
        // + h - 4), four pixels inside the bottom-left corner.
        int x = ModConfigClient.hudAnchorRight[0] ? w - ModConfigClient.hudW[0] - ModConfigClient.hudOffX[0] : ModConfigClient.hudOffX[0];
        return new int[]{x + 4, ModConfigClient.hudOffY[0] + ModConfigClient.hudH[0] - 4};
    }

    @Test
    void theLayoutEditorMovesAPanelRollsBackOnEscapeAndSavesWhatItHides() throws Exception {
        // Sets the player's radiation before the editor opens, so the panel's charge line is on
        // the HUD for the check after escape.
        host().command("/pud radiation set Dev 40");
        host().key("open_hud_layout");
        Screen s = host().minecraft().screen;
        assertInstanceOf(HudLayoutEditScreen.class, s);
        int[] at = radiationPanelCorner(); // dragged to the left half, as the mouse handler hands it over
        // Press, drag and release go straight to the screen's handlers with button 0. The drag
        // delta of 40 - at[0] moves the grab point to x 40, and because that point sat four pixels
        // inside the edge, the panel re-anchors left at offset 36.
        s.mouseClicked(new MouseButtonEvent(at[0], at[1], 0), false);
        s.mouseDragged(new MouseButtonEvent(40, at[1], 0), 40 - at[0], 0);
        s.mouseReleased(new MouseButtonEvent(40, at[1], 0));
        assertFalse(ModConfigClient.hudAnchorRight[0]);
        assertEquals(36, ModConfigClient.hudOffX[0]);
        host().click("Hide panel");
        assertTrue(host().screen().containsAll(List.of("Selected: Radiation", "Radiation (hidden)")), host().screen().toString());
        // Escape rolls back the whole session: the anchor returns to the right, the panel is no
        // longer hidden, and the HUD still draws its charge line.
        host().press("escape");
        assertTrue(ModConfigClient.hudAnchorRight[0]);
        assertFalse(ModConfigClient.hudHidden[0]);
        assertTrue(shows(host().hud(), "☢ Charge: "));

        host().tick(1);
        host().key("open_hud_layout");
        // The corner is computed again because the rollback moved the panel back to the right.
        at = radiationPanelCorner();
        host().click(at[0], at[1]);
        host().click("Hide panel");
        host().click("Save");
        // Save writes the hidden flag into the client TOML, where hud_hidden is a list of strings
        // whose first entry is the radiation panel's.
        assertTrue(Files.readString(Path.of("config/pu_dragon-client.toml")).contains("hud_hidden = [\"true\""));
        assertFalse(shows(host().hud(), "☢ Charge: "));
        // Only the in-memory flag is cleared, so later tests in the shared game see the panel
        // again; the file keeps true.
        ModConfigClient.hudHidden[0] = false;
    }

    @Test
    void theGuideBookOpensOnUseAndTurnsItsPages() {
        host().use(); // the book a new plutonium dragon is given, in hand
        assertInstanceOf(GuideBookScreen.class, host().minecraft().screen);
        assertTrue(host().screen().containsAll(List.of("1 / 17", "Welcome")), host().screen().toString());
        // The right key and the ▶ button each turn one page, so two turns from page 1 reach page
        // 3.
        host().press("right");
        host().click("▶");
        assertTrue(host().screen().contains("3 / 17"), host().screen().toString());
        host().press("end");
        // After End, a further right press stays on the last page, 17 of 17.
        host().press("right");
        assertTrue(host().screen().contains("17 / 17"));
    }

    @Test
    void feedbackOpensFromSettingsAndItsKeysOpenTheLinks() {
        host().key("open_settings");
        host().click("Feedback");
        assertInstanceOf(FeedbackScreen.class, host().minecraft().screen);
        host().press("49"); // key 1
        // Util.OS.OPENED records each link the game opens; its last entry is the one this key just
        // opened.
        assertEquals("https://github.com/example-user/PuDragon/issues", Util.OS.OPENED.get(Util.OS.OPENED.size() - 1));
        assertTrue(host().screen().contains("Opened GitHub issues"));
        host().click("[3] QQ group");
        // A channel with no link leaves the feedback screen open and shows a notice instead.
        assertTrue(host().screen().contains("This channel is not available"), host().screen().toString());
    }
}
