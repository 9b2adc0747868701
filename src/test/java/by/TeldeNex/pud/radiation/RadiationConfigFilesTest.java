/*
 * Checks the two radiation JSON files that are written before the game starts. In the chunk
 * settings file, a kept value, an out-of-range value and an unreadable value each load in their
 * own way, and the file is rewritten on every config set and on save. The entity file gives
 * zombies reduced damage, makes skeletons immune and sets the player species' protection. Gson
 * reads the chunk file back to compare it with the game's state. The reload test edits the entity
 * file and restores it in a finally block, so the other tests still see its first contents.
 */
package by.TeldeNex.pud.radiation;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The two radiation JSON files of the run folder: the chunk settings and the entity and species resistances. */
class RadiationConfigFilesTest {
    /**
     * The path is relative to the run folder, the same place TestGame writes the file.
     */
    private static final Path CHUNK_FILE = Path.of("config/pu_dragon/radiation_config.json");
    // Written before the game starts, as files left by an earlier session (chunk_decay_interval, read last, cannot be read).
    @RegisterExtension static final TestGame game = TestGame.as("dragonsurvival:forest_dragon")
            .file(CHUNK_FILE.toString(), "{\"radiation_chunk_rarity\": 500, \"scan_interval_ticks\": 5, \"chunk_decay_interval\": \"soon\","
                    + " \"generation_enabled\": false}")
            .file("config/pu_dragon/entity_radiation_config.json", """
                    {"entities": {
                      "minecraft:zombie": {"resistance": 0.25, "damage_multiplier": 2.0},
                      "minecraft:skeleton": {"immune": true, "resistance": 0.5},
                      "dragonsurvival:forest_dragon": {"resistance": 0.4}
                    }}""");

    /**
     * The file is parsed anew on every call, so each read sees what the game last wrote.
     */
    private static JsonObject chunkFile() throws IOException {
        return JsonParser.parseString(Files.readString(CHUNK_FILE)).getAsJsonObject();
    }

    @Test
    void theChunkSettingsFileIsReadAtStartAndWrittenBySetAndSave() throws IOException {
        // An in-range value from the file is kept.
        assertEquals(List.of("radiation_chunk_rarity = 500"), host().command("/pud radiation config radiation_chunk_rarity"));
        assertEquals(List.of("scan_interval_ticks = 20"), host().command("/pud radiation config scan_interval_ticks")); // 5 is below the range
        assertEquals(List.of("chunk_decay_interval = 6000"), host().command("/pud radiation config chunk_decay_interval")); // unreadable: the default

        host().command("/pud radiation config mining_window_ticks 77");
        // A single set writes the file at once, with no save command.
        assertEquals(77, chunkFile().get("mining_window_ticks").getAsInt());

        // Deleting the file first proves that save writes the whole file from memory, not by
        // editing the old file.
        Files.delete(CHUNK_FILE);
        host().command("/pud radiation config save");
        JsonObject saved = chunkFile();
        // The saved file holds every setting, 31 keys, not only those given at start.
        assertEquals(31, saved.size());
        assertEquals(500, saved.get("radiation_chunk_rarity").getAsInt());
        assertEquals(77, saved.get("mining_window_ticks").getAsInt());
        // Values from the starting file survive the save along with the value set later.
        assertEquals(false, saved.get("generation_enabled").getAsBoolean());
    }

    @Test
    void theEntityFileGivesResistanceMultiplierImmunityAndTheSpeciesResistance() {
        List<String> check = host().command("/pud radiation check");
        assertTrue(check.contains("Radiation protection: 40.0%"), check.toString()); // not the forest dragon's config default, 30%

        // The checks run after /pud teleport, and the finally block sends the player back to the
        // overworld so later tests start there.
        host().command("/pud teleport");
        try {
            LivingEntity zombie = summon("minecraft:zombie", "~1 ~ ~"), skeleton = summon("minecraft:skeleton", "~-1 ~ ~");
            host().tick(20);
            // 0.25 x 0.75 x 2 = 0.375 health lost over 20 ticks.
            assertEquals(zombie.getMaxHealth() - 0.25f * 0.75f * 2, zombie.getHealth(), 1e-5); // the world's 5 / 20, x (1 - 0.25) x 2
            // Immunity wins over the skeleton's resistance of 0.5: it takes no damage at all.
            assertEquals(skeleton.getMaxHealth(), skeleton.getHealth());
        } finally {
            host().command("/pud teleport overworld");
        }
    }

    @Test
    void pudReloadReadsTheEditedEntityFileAgain() throws IOException {
        Path file = Path.of("config/pu_dragon/entity_radiation_config.json");
        String before = Files.readString(file);
        // Only the dragon's entry has resistance 0.4, so the replacement changes that one value.
        Files.writeString(file, before.replace("\"resistance\": 0.4", "\"resistance\": 0.6"));
        try {
            host().command("/pud reload");
            // The check is polled for up to 200 ticks in case the reload does not take effect at
            // once.
            assertTrue(TestGame.tickUntil(200, () -> host().command("/pud radiation check").contains("Radiation protection: 60.0%")));
        } finally {
            // The original text is written back and reloaded, and the test waits for 40% again so
            // that later tests see the first file.
            Files.writeString(file, before);
            host().command("/pud reload");
            TestGame.tickUntil(200, () -> host().command("/pud radiation check").contains("Radiation protection: 40.0%"));
        }
    }
}
