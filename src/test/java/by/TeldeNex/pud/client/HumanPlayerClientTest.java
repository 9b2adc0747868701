/*
 * Runs the client as a player with no dragon type. Keys meant for dragons only print a refusal and
 * open no screen. A radiation level set by command shows as a HUD line plus a noise overlay, and
 * the overlay goes away at zero.
 */
package by.TeldeNex.pud.client;

import static by.TeldeNex.pud.TestGame.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The client side for a human (no dragon): the dragon-only keys refuse, radiation shows as noise. */
class HumanPlayerClientTest {
    @RegisterExtension static final TestGame game = TestGame.as("none").ticks(2);

    @Test
    void theDragonOnlyKeysRefuse() {
        // Each key is pressed and ticked on its own, so output() holds only that key's refusal.
        for (String key : List.of("toggle_quantum_hud", "open_target_selector", "open_strike_map")) {
            host().key(key);
            host().tick(1);
            assertEquals(List.of("[overlay] Only a plutonium dragon can do this"), host().output(), key);
            assertNull(host().minecraft().screen, key);
        }
    }

    @Test
    void radiationShowsAsNoiseOverTheScreen() {
        host().command("/pud radiation set Dev 80");
        host().tick(2);
        assertTrue(host().hud().contains("☢ Radiation: 80/100"), host().hud().toString());
        // The noise is recognised as a full-width blit with some alpha plus more than ten 1 × 1
        // fills; at level 0, no blit is drawn at all.
        assertTrue(host().hudEntries().stream().anyMatch(e -> e.type().equals("blit") && e.w() == 427 && (e.color() >>> 24) > 0)
                && host().hudEntries().stream().filter(e -> e.type().equals("fill") && e.w() == 1 && e.h() == 1).count() > 10);
        host().command("/pud radiation set Dev 0");
        host().tick(2);
        assertTrue(host().hudEntries().stream().noneMatch(e -> e.type().equals("blit")));
    }
}
