package by.TeldeNex.pud.radiation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two radiation JSON files of the run folder: the chunk settings (issue 5) and the entity and species resistances (R13, R7). */
class RadiationConfigFilesTest {
    private static final Path CHUNK_FILE = Path.of("config/pu_dragon/radiation_config.json");
    private static RadiationHost game;

    @BeforeAll
    static void start() {
        // Written before the game starts, as a file left by an earlier session.
        RadiationHost.write(CHUNK_FILE.toString(), "{\"chunk_decay_interval\": 1234, \"scan_interval_ticks\": 5, \"generation_enabled\": false}");
        RadiationHost.write("config/pu_dragon/entity_radiation_config.json", """
                {"entities": {
                  "minecraft:zombie": {"resistance": 0.25, "damage_multiplier": 2.0},
                  "minecraft:skeleton": {"immune": true, "resistance": 0.5},
                  "dragonsurvival:forest_dragon": {"resistance": 0.4}
                }}""");
        game = RadiationHost.start("dragonsurvival:forest_dragon", Map.of());
    }

    @AfterAll
    static void stop() { game.host.stop(); }

    private static JsonObject chunkFile() throws IOException {
        return JsonParser.parseString(Files.readString(CHUNK_FILE)).getAsJsonObject();
    }

    @Test
    void theChunkSettingsFileIsReadAtStartAndWrittenBySetAndSave() throws IOException {
        assertEquals(List.of("chunk_decay_interval = 1234"), game.run("/pud radiation config chunk_decay_interval"));
        assertEquals(List.of("scan_interval_ticks = 20"), game.run("/pud radiation config scan_interval_ticks")); // 5 is below the range

        game.run("/pud radiation config mining_window_ticks 77");
        assertEquals(77, chunkFile().get("mining_window_ticks").getAsInt());

        Files.delete(CHUNK_FILE);
        game.run("/pud radiation config save");
        JsonObject saved = chunkFile();
        assertEquals(31, saved.size());
        assertEquals(1234, saved.get("chunk_decay_interval").getAsInt());
        assertEquals(77, saved.get("mining_window_ticks").getAsInt());
        assertEquals(false, saved.get("generation_enabled").getAsBoolean());
    }

    @Test
    void theEntityFileGivesResistanceMultiplierImmunityAndTheSpeciesResistance() {
        List<String> check = game.run("/pud radiation check");
        assertTrue(check.contains("Radiation protection: 40.0%"), check.toString()); // not the forest dragon's config default, 30%

        game.run("/pud teleport");
        try {
            game.run("/summon minecraft:zombie ~1 ~ ~");
            game.run("/summon minecraft:skeleton ~-1 ~ ~");
            List<LivingEntity> mobs = game.player().level().getEntitiesOfClass(LivingEntity.class, game.player().getBoundingBox().inflate(3),
                    e -> e != game.player());
            LivingEntity zombie = mobs.stream().filter(e -> e.getType().toString().equals("minecraft:zombie")).findFirst().orElseThrow();
            LivingEntity skeleton = mobs.stream().filter(e -> e.getType().toString().equals("minecraft:skeleton")).findFirst().orElseThrow();
            game.tick(20);
            assertEquals(zombie.getMaxHealth() - 0.25f * 0.75f * 2, zombie.getHealth(), 1e-5); // the world's 5 / 20, x (1 - 0.25) x 2
            assertEquals(skeleton.getMaxHealth(), skeleton.getHealth());
        } finally {
            game.run("/pud teleport overworld");
        }
    }
}
