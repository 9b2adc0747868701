package by.TeldeNex.pud.client;

import static by.TeldeNex.pud.client.ClientHarness.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.effect.ModEffects;
import java.util.List;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client side for a human (no dragon): the dragon-only keys refuse, Sneak ends overload, radiation shows as noise. */
class HumanPlayerClientTest {
    private static StandInHost host;

    @BeforeAll
    static void start() throws Exception { host = ClientHarness.start("none"); }

    @AfterAll
    static void stop() { host.stop(); }

    @Test
    void theDragonOnlyKeysRefuse() {
        for (String key : List.of("toggle_quantum_hud", "open_target_selector", "open_strike_map")) {
            host.key(key);
            host.tick(1);
            assertEquals(List.of("[overlay] Only a plutonium dragon can do this"), host.output(), key);
            assertNull(host.minecraft().screen, key);
        }
    }

    @Test
    void sneakingEndsOverload() {
        host.command("/effect give @s pu_dragon:overload 600 0");
        host.tick(2);
        host.key("sneak");
        host.tick(1);
        assertFalse(host.player().hasEffect(ModEffects.overloadHolder()));
        assertTrue(shows(host.output(), "Overload cancelled"));
    }

    @Test
    void radiationShowsAsNoiseOverTheScreen() {
        host.command("/pud radiation set Dev 80");
        host.tick(2);
        assertTrue(host.hud().contains("☢ Radiation: 80/100"), host.hud().toString());
        assertTrue(host.hudEntries().stream().anyMatch(e -> e.type().equals("blit") && e.w() == 427 && (e.color() >>> 24) > 0)
                && host.hudEntries().stream().filter(e -> e.type().equals("fill") && e.w() == 1 && e.h() == 1).count() > 10);
        host.command("/pud radiation set Dev 0");
        host.tick(2);
        assertTrue(host.hudEntries().stream().noneMatch(e -> e.type().equals("blit")));
    }
}
