/*
 * Drives one owned tactical nuke through the client's remote view. The nuke is spawned high over
 * the origin with a strike point, and the camera and HUD must then be on it. Turning the player
 * steers it, the toggle key hands the camera back and forth, and the self-destruct key kills it
 * and returns the camera to the player. Each step reads the same shared host, so the assertions
 * only hold in the order written.
 */
package by.TeldeNex.pud.client;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static by.TeldeNex.pud.TestGame.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.entity.TacticalNukeArrowEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** V (remote view), the self-destruct key and the nuke HUDs, on a tactical nuke the player owns. */
class NukeRemoteViewTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon().ticks(2);

    @Test
    void anOwnNukeIsViewedSteeredToggledAndSelfDestructed() {
        TacticalNukeArrowEntity nuke = new TacticalNukeArrowEntity(player().level(), player());
        nuke.setPos(0.5, 150, 0.5);
        nuke.setStrikePoint(new Vec3(40, 64, -25));
        player().level().addFreshEntity(nuke);
        // Eight ticks give the spawn time to reach the client and engage the view before the
        // camera and HUD are read.
        host().tick(8);
        assertTrue(shows(host().output(), "Nuke remote view engaged"));
        assertSame(nuke, host().minecraft().getCameraEntity());
        assertTrue(host().hud().containsAll(java.util.List.of("TACTICAL NUKE", "Heading 0.0°")), host().hud().toString());

        // The X position is kept so the turn below can be measured as movement.
        double x = nuke.getX();
        player().setYRot(90); // the client's look steers the nuke through its control payloads
        host().tick(20);
        assertTrue(host().hud().containsAll(java.util.List.of("Heading 90.0°", "40 64 -25")), host().hud().toString()); // and the target bracket
        // Yaw 90 faces negative X, so after the 20 ticks the nuke must have moved more than five
        // blocks toward -X.
        assertTrue(nuke.getX() < x - 5);

        host().key("toggle_nuke_view");
        assertSame(host().localPlayer(), host().minecraft().getCameraEntity());
        assertTrue(shows(host().output(), "Nuke remote view off"));
        assertFalse(shows(host().hud(), "TACTICAL NUKE"));
        // A tick passes between the two presses, and the view must be back on the nuke within four
        // ticks of the second one.
        host().tick(1);
        host().key("toggle_nuke_view");
        host().tick(4);
        assertSame(nuke, host().minecraft().getCameraEntity());

        host().key("nuke_self_destruct");
        host().tick(2);
        // The entity object held here is the one that must be dead, and the camera goes back to
        // the local player without a further key.
        assertFalse(nuke.isAlive());
        assertTrue(shows(host().output(), "Nuke self-destructed"));
        assertSame(host().localPlayer(), host().minecraft().getCameraEntity());
    }
}
