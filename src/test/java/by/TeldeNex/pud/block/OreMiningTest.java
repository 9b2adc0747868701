package by.TeldeNex.pud.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.DragonTestHost;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** I5 from the start: an ore set with /setblock and broken by the player drops the mod's own loot; quick mining makes a radiation zone. */
class OreMiningTest {
    private static DragonTestHost t;
    private static StandInHost host;

    /** The server's radiation config file: a zone after 4 mod blocks within 100 ticks, always, one chunk around the miner, value 20. */
    @BeforeAll
    static void start() throws IOException {
        Path config = Path.of("config", "pu_dragon", "radiation_config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"mining_window_ticks\": 100, \"mining_threshold_big\": 4, \"mining_threshold_huge\": 1000,"
                + " \"mining_big_trigger_chance\": 1.0, \"mining_big_zone_radius\": 1, \"mining_big_radiation_value\": 20}");
        t = new DragonTestHost();
        host = t.host;
    }

    @AfterAll
    static void stop() { host.stop(); }

    private static String block(BlockPos p) { return BuiltInRegistries.BLOCK.getKey(t.level.getBlockState(p).getBlock()).toString(); }

    /** /setblock then the player breaks it; the items lying where it was. */
    private static List<String> mine(BlockPos p, String block) {
        host.command("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " " + block);
        host.breakBlock(p);
        List<String> out = new ArrayList<>();
        for (ItemEntity e : t.level.getEntitiesOfClass(ItemEntity.class, new AABB(p))) {
            out.add(e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath());
            e.discard();
        }
        return out;
    }

    @Test
    void oresDropTheirOwnLootUnlessSilkTouchedOrCreative() {
        host.tick(101); // a fresh mining window
        Set<String> extras = Set.of("1 radiation_essence", "1 radiation_shard", "1 uranium_ingot", "1 radiation_ingot", "1 glowing_carrot", "1 plutonium_crystal");
        for (String[] ore : new String[][] {{"uranium_ore", "1 raw_uranium"}, {"deepslate_uranium_ore", "1 raw_uranium"}, {"radiation_ore", "1 radiation_shard"}}) {
            BlockPos p = new BlockPos(20, 63, 20);
            List<String> drops = mine(p, "pu_dragon:" + ore[0]);
            assertEquals("minecraft:air", block(p), ore[0]);
            assertEquals(ore[1], drops.get(0), ore[0] + ": " + drops);
            assertTrue(extras.containsAll(drops.subList(1, drops.size())) && drops.size() <= 3, ore[0] + ": " + drops);
        }
        // A silk-touch tool (the stand-in has no vanilla tools: the held guide book carries the enchantment).
        t.player.getMainHandItem().enchant(t.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
        assertEquals(List.of("1 uranium_ore"), mine(new BlockPos(20, 63, 20), "pu_dragon:uranium_ore"));
        t.player.setGameMode(GameType.CREATIVE);
        try {
            BlockPos p = new BlockPos(21, 63, 20);
            assertEquals(List.of(), mine(p, "pu_dragon:radiation_ore"), "creative breaks drop nothing");
            assertEquals("minecraft:air", block(p));
        } finally {
            t.player.setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void quickMiningOfModBlocksMakesARadiationZone() {
        host.tick(101); // a fresh mining window
        RadiationWorldData data = RadiationWorldData.get(t.level);
        for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) data.removeChunkRadiationByKey(RadiationChunkHandler.getChunkKey(cx, cz));
        int before = RadiationManager.getRadiationLevel(t.player);
        for (int i = 0; i < 3; i++) mine(new BlockPos(30 + i, 63, 30), i == 0 ? "pu_dragon:radiation_dirt" : "pu_dragon:uranium_ore");
        assertFalse(data.hasChunkRadiationByKey(RadiationChunkHandler.getChunkKey(0, 0)), "3 breaks stay under the threshold");
        mine(new BlockPos(34, 63, 30), "pu_dragon:radiation_ore");
        // The zone is centred on the miner (chunk 0,0), radius 1: chunks -1..1.
        assertEquals(20, data.getChunkRadiationByKey(RadiationChunkHandler.getChunkKey(-1, 1)));
        assertFalse(data.hasChunkRadiationByKey(RadiationChunkHandler.getChunkKey(2, 0)));
        assertEquals(before + 20 / 9, RadiationManager.getRadiationLevel(t.player));
    }
}
