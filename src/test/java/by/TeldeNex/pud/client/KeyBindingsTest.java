/*
 * Presses the plutonium dragon's key mappings through the client keyboard and checks the result on
 * both sides. The nuclear break toggle changes the server config and its saved file, and the HUD
 * toggles hide and reshow their panels. Shift with the settings key, or the cancel key, ends
 * quantumization. The render display key cycles the indicator's mode, and two forward presses
 * while flying set the boost. Each test puts back what it changes (config flags, effects, player
 * position).
 */
package by.TeldeNex.pud.client;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.handler.DoubleTapBoostHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The plutonium dragon's key mappings (PuDragonKeyHandler, OverloadHUD, the HUD toggles), pressed through the stand-in's keyboard. */
class KeyBindingsTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2);

    @Test
    void f10FlipsNuclearBlockBreakingOnTheServerAndSavesIt() throws Exception {
        // The server config file the toggle writes to, resolved against the working directory.
        Path file = Path.of("serverconfig/PU Dragon/pu_dragon_server.toml").toAbsolutePath();
        // No starting value is assumed; the flag only has to flip and then flip back.
        boolean before = ModConfig.nuclearBlastBreakBlocks;
        host().key("toggle_nuclear_break");
        host().tick(1);
        assertEquals(!before, ModConfig.nuclearBlastBreakBlocks);
        // The saved file must carry the new value, showing that the change reached disk and not
        // only memory.
        assertTrue(Files.readString(file).contains("break_blocks = " + !before));
        assertTrue(shows(host().output(), "Nuclear blast block breaking " + (before ? "off" : "on")));
        host().key("toggle_nuclear_break"); // sends the negation of the value now synced: back again
        host().tick(1);
        assertEquals(before, ModConfig.nuclearBlastBreakBlocks);
    }

    @Test
    void eachHudKeyHidesAndShowsItsPanel() {
        host().command("/pud radiation set Dev 50");
        host().command("/effect give @s pu_dragon:quantumized 600 0");
        host().command("/effect give @s pu_dragon:overload 600 0");
        host().tick(2);
        // Each key mapping is paired with the HUD text of its panel; the charge of 50 and the
        // quantumized and overload effects make all three visible beforehand.
        Map<String, String> panels = Map.of("toggle_radiation_hud", "☢ Charge: ", "toggle_quantum_hud", "QUANTUMIZED",
                "toggle_overload_hud", "OVERLOAD");
        panels.forEach((key, line) -> {
            assertTrue(shows(host().hud(), line), line);
            host().key(key);
            host().tick(1); // released: the key handler's repeat guard lets the next press through
            assertFalse(shows(host().hud(), line), key);
            host().key(key);
            host().tick(1);
            assertTrue(shows(host().hud(), line), key);
        });
        host().command("/effect clear @s");
        host().tick(1);
    }

    @Test
    void shiftF4AndTheCancelKeyEndQuantumization() {
        // Both routes are tried, and the effect is given again each round because the previous key
        // removed it.
        for (String key : List.of("sneak+open_settings", "cancel_quantum")) {
            host().command("/effect give @s pu_dragon:quantumized 600 0");
            host().tick(2);
            host().key(key);
            host().tick(2);
            assertFalse(player().hasEffect(ModEffects.quantumizedHolder()), key);
            assertNull(host().minecraft().screen, key); // with Shift held the settings key opens nothing
        }
    }

    @Test
    void f8CyclesTheRenderModeIndicator() {
        // Switched on for this test and off again in finally.
        ModConfigClient.showRenderModeIndicator = true;
        try {
            assertTrue(host().hud().contains("▸ Render: [Core shaders] (27 shaders)"), host().hud().toString());
            host().key("cycle_render_display"); // detailed: asks GL for the GPU name, which needs the game's GL context
            // Three presses go through mode 2, then a display with the label in double brackets,
            // then mode 1.
            assertEquals(2, PuDragonIrisDetector.getDisplayMode());
            host().key("cycle_render_display");
            assertTrue(host().hud().contains("[[Core shaders]]"), host().hud().toString());
            host().key("cycle_render_display");
            assertEquals(1, PuDragonIrisDetector.getDisplayMode());
        } finally {
            ModConfigClient.showRenderModeIndicator = false;
        }
    }

    @Test
    void doubleTappingForwardWhileFlyingBoostsTheFlight() {
        FlightData flight = FlightData.getData(player());
        // Flight state is set directly so the player counts as airborne with wings spread, 26
        // blocks above the ground at y 64.
        flight.hasFlight = true;
        flight.areWingsSpread = true;
        player().setPos(0.5, 90, 0.5);
        player().setOnGround(false);
        host().tick(1);
        host().key("forward");
        // One press alone does not boost; the second press, a tick later, does.
        assertFalse(DoubleTapBoostHandler.isBoosted(player()));
        host().tick(1);
        host().key("forward");
        host().tick(1);
        assertTrue(DoubleTapBoostHandler.isBoosted(player()));
        assertTrue(shows(host().output(), "Flight boost!"));
        // Wings folded and the player put back on the ground, so later tests do not start in
        // flight.
        flight.areWingsSpread = false;
        player().setPos(0.5, 64, 0.5);
        player().setOnGround(true);
    }
}
