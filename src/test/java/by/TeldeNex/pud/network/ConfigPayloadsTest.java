package by.TeldeNex.pud.network;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import by.TeldeNex.pud.config.ModConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * ConfigSyncPayload (server -> client) and ConfigEditPayload (client -> server) through their registered handlers, encoded and decoded
 * by the stand-in's network. Single-player shares ModConfig's statics between the sides, so a value the client had before a sync
 * stands in for the client's own copy: the handler must overwrite it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigPayloadsTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();
    /**
     * The server config file the accepted edit is expected to be saved to.
     */
    private static final Path FILE = Path.of("serverconfig/PU Dragon/pu_dragon_server.toml");

    @Test
    @Order(1)
    void theSyncAtLoginAndAfterASaveReachesTheClientsCopy() {
        ModConfig.quantumMaxStacks = 9; // the client's copy before the login sync (sent at login, handled at the first client tick)
        host().tick(1);
        // 5 is the server's value; the sync replaced the client's 9.
        assertEquals(5, ModConfig.quantumMaxStacks);

        host().command("/pud config nuclearBlastRadius 480"); // saves, then sends the sync to every player
        // Changed after the command, so only the sync can bring back 480.
        ModConfig.nuclearBlastRadius = 300;
        host().tick(1);
        assertEquals(480.0, ModConfig.nuclearBlastRadius);
    }

    @Test
    @Order(2)
    void anOperatorsEditIsAppliedAndSavedAndANonOperatorsChangesNothing() throws IOException {
        ModConfig.quantumMaxDuration = 450; // the operator's settings screen holds 450 (on a remote server: the client's own copy)
        // Captures the current values, so the payload holds 450 before the server's value is put
        // back.
        ConfigEditPayload edit = ConfigEditPayload.fromCurrent();
        ModConfig.quantumMaxDuration = 300; // the server's value
        ClientPacketDistributor.sendToServer(edit);
        // One tick for the server to handle the payload.
        host().tick(1);
        assertEquals(450, ModConfig.quantumMaxDuration);
        assertTrue(Files.readString(FILE).contains("max_duration = 450"));

        // Level 0 makes the player a non-operator, so the edit must change neither the value nor
        // the file.
        player().setPermissionLevel(0);
        ModConfig.quantumMaxDuration = 600;
        edit = ConfigEditPayload.fromCurrent();
        // The server's 450 must survive the payload's 600.
        ModConfig.quantumMaxDuration = 450;
        ClientPacketDistributor.sendToServer(edit);
        host().tick(1);
        assertEquals(450, ModConfig.quantumMaxDuration);
        assertTrue(Files.readString(FILE).contains("max_duration = 450"));
        assertEquals(List.of("[overlay] Only admins can change server settings"), host().output());
    }
}
