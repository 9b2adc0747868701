/*
 * Starts a plutonium dragon game with none of the companion mods loaded and checks that every
 * compat hook gives a neutral answer: no compat login messages, zero ambient radiation and gear
 * protection, block breaking allowed, no team. Standard error is copied into a buffer for the
 * game's whole life and restored in the finally block. The buffer is then searched for the compat
 * food table marker and for any error, warning or exception text.
 */
package by.TeldeNex.pud.compat;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.login;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** With none of the other mods installed, the compat modules take their absent-mod path at start and at tick. */
class CompatAbsentModsTest {

    @Test
    void withNoOtherModTheCompatModulesStepAsideQuietly() {
        // The original stream is kept so it can be restored afterwards and so every logged byte
        // still reaches the console.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Both write forms are overridden so bulk writes pass through in one call instead of
        // OutputStream's byte-by-byte default; autoflush and UTF-8 match the later decoding of the
        // buffer.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { log.write(b); err.write(b); }
            @Override public void write(byte[] b, int off, int len) { log.write(b, off, len); err.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        // Try-with-resources closes the game before the buffer is read, so messages written during
        // shutdown are checked too.
        try (TestGame game = TestGame.plutoniumDragon().start()) {
            List<String> login = login();
            // Each key is compared as translated text; a match would mean a module took its
            // mod-present path at login.
            for (String key : List.of("message.pud.compat.createnuclear", "message.pud.compat.nuclear_radiation"))
                assertFalse(login.contains(Component.translatable(key).getString()), login.toString());

            ServerPlayer player = player();
            ServerLevel level = host().server().overworld();
            BlockPos pos = player.blockPosition();
            // 300 ticks span three of those 100-tick intervals, so readAmbientRadiation must still
            // report 0.0 even with 80 in the chunk.
            RadiationWorldData.get(level).setChunkRadiation(pos, 80); // what Mekanism would be pushed every 100 ticks
            host().tick(300);

            assertFalse(CreateNuclearCompat.present() || NuclearRadiationCompat.present() || MekanismCompat.isPresent());
            assertEquals(0.0, MekanismCompat.readAmbientRadiation(level, pos));
            // Summing the three protections lets one assertion cover all three modules.
            assertEquals(0f, CreateNuclearCompat.getGearRadiationProtection(player) + NuclearRadiationCompat.getGearRadiationProtection(player)
                    + MekanismCompat.getGearRadiationProtection(player));
            // Without FTB Chunks, destruction is allowed both for a player and for a null player.
            assertTrue(FTBChunksCompat.allowsBlockDestruction(level, pos.below(), player));
            assertTrue(FTBChunksCompat.allowsBlockDestruction(level, pos.below(), null));
            assertNull(FTBTeamsCompat.getTeamId(player));
        } finally {
            // Restoring in finally keeps the console stream correct even when an assertion inside
            // the try fails.
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("[联动物品可食用]"), "the compat food table was not built at server start");
        // The spaces around ERROR and WARN keep the search from matching those words inside
        // ordinary text.
        assertFalse(text.contains(" ERROR ") || text.contains(" WARN ") || text.contains("Exception"), text);
    }
}
