package by.TeldeNex.pud.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two JSON files under config/pu_dragon: the radiation-chunk settings and the entity radiation table. */
class RadiationConfigFilesTest {
    private static final String CHUNKS = "config/pu_dragon/radiation_config.json";
    private static StandInHost host;

    @BeforeAll
    static void start() throws IOException {
        FreshRun.clean();
        FreshRun.write(CHUNKS, "{\"radiation_chunk_rarity\": 500, \"scan_interval_ticks\": \"soon\"}");
        FreshRun.write("config/pu_dragon/entity_radiation_config.json",
                "{\"entities\": {\"minecraft:zombie\": {\"immune\": true}, \"minecraft:pig\": {\"damage_multiplier\": 2.0}}}");
        host = FreshRun.start(4);
    }

    @AfterAll
    static void stop() throws IOException {
        host.stop();
        FreshRun.clean(); // later classes of a shared run folder start from no files
    }

    private static int saved(String key) throws IOException {
        JsonObject o = JsonParser.parseString(Files.readString(FreshRun.dir().resolve(CHUNKS))).getAsJsonObject();
        return o.get(key).getAsInt();
    }

    @Test
    void theChunkSettingsAreReadFromTheFileAndTheCommandsWriteIt() throws IOException {
        assertEquals(List.of("radiation_chunk_rarity = 500"), host.command("/pud radiation config radiation_chunk_rarity"));
        assertEquals(List.of("scan_interval_ticks = 200"), host.command("/pud radiation config scan_interval_ticks")); // unreadable: default kept

        host.command("/pud radiation config radiation_chunk_rarity 700");
        assertEquals(700, saved("radiation_chunk_rarity"));
        assertEquals(200, saved("scan_interval_ticks"));
        host.command("/pud radiation config reset");
        assertEquals(200, saved("radiation_chunk_rarity"));
    }

    @Test
    void theEntityTableFromTheFileDecidesWhatTheRadiationEffectDoes() throws Exception {
        for (String mob : List.of("zombie", "pig", "cow")) {
            host.command("/summon minecraft:" + mob);
            host.command("/effect give @e[type=minecraft:" + mob + "] pu_dragon:radiation 10 0");
        }
        LivingEntity zombie = mob("zombie"), pig = mob("pig"), cow = mob("cow");
        float zombieHealth = zombie.getHealth(), pigHealth = pig.getHealth(), cowHealth = cow.getHealth();
        host.tick(40); // the effect hurts once a second
        assertEquals(zombieHealth, zombie.getHealth()); // immune
        assertTrue(cowHealth > cow.getHealth(), "the cow, with no entry, is hurt");
        assertEquals(2 * (cowHealth - cow.getHealth()), pigHealth - pig.getHealth(), 1e-4); // damage_multiplier 2
    }

    private static LivingEntity mob(String type) throws Exception {
        Entity e = host.select("@e[type=minecraft:" + type + "]").get(0);
        return (LivingEntity) e;
    }
}
