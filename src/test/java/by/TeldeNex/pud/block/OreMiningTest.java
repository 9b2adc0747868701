/*
 * Places each of the mod's ores with /setblock, has the player break it, and reads the item
 * entities in that block's box. In survival, a primary drop comes first, followed by at most two
 * bonus items from a fixed set. A silk-touched tool returns the ore block itself, and creative
 * mode drops nothing. The mine helper discards what it reads, so each break starts from an empty
 * spot.
 */
package by.TeldeNex.pud.block;

import static by.TeldeNex.pud.TestGame.host;
import static by.TeldeNex.pud.TestGame.level;
import static by.TeldeNex.pud.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.TeldeNex.pud.TestGame;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** From the start: an ore set with /setblock and broken by the player drops the mod's own loot (the radiation zone that quick
 *  mining makes is RadiationChunkTest's). */
class OreMiningTest {
    @RegisterExtension static final TestGame game = TestGame.plutoniumDragon();

    /**
     * Registry id of the block now at p, which is minecraft:air once the ore has been broken.
     */
    private static String block(BlockPos p) { return BuiltInRegistries.BLOCK.getKey(level().getBlockState(p).getBlock()).toString(); }

    /** /setblock then the player breaks it; the items lying where it was. */
    private static List<String> mine(BlockPos p, String block) {
        host().command("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " " + block);
        host().breakBlock(p);
        List<String> out = new ArrayList<>();
        // The AABB of a single block position covers only that cube, so items that scatter outside
        // it are not counted.
        for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, new AABB(p))) {
            out.add(e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath());
            // Removed so that the next break at the same position reads only its own drops.
            e.discard();
        }
        return out;
    }

    @Test
    void oresDropTheirOwnLootUnlessSilkTouchedOrCreative() {
        Set<String> extras = Set.of("1 radiation_essence", "1 radiation_shard", "1 uranium_ingot", "1 radiation_ingot", "1 glowing_carrot", "1 plutonium_crystal");
        for (String[] ore : new String[][] {{"uranium_ore", "1 raw_uranium"}, {"deepslate_uranium_ore", "1 raw_uranium"}, {"radiation_ore", "1 radiation_shard"}}) {
            // Every ore reuses this position; that works because mine clears the drops and the
            // broken block has become air.
            BlockPos p = new BlockPos(20, 63, 20);
            List<String> drops = mine(p, "pu_dragon:" + ore[0]);
            assertEquals("minecraft:air", block(p), ore[0]);
            assertEquals(ore[1], drops.get(0), ore[0] + ": " + drops);
            // Each drop after the first must be in extras, and the list may hold at most three
            // items, so at most two extras; an empty subList passes when only the primary dropped.
            assertTrue(extras.containsAll(drops.subList(1, drops.size())) && drops.size() <= 3, ore[0] + ": " + drops);
        }
        // A silk-touch tool (the stand-in has no vanilla tools: the held guide book carries the enchantment).
        player().getMainHandItem().enchant(level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
        assertEquals(List.of("1 uranium_ore"), mine(new BlockPos(20, 63, 20), "pu_dragon:uranium_ore"));
        player().setGameMode(GameType.CREATIVE);
        try {
            BlockPos p = new BlockPos(21, 63, 20);
            assertEquals(List.of(), mine(p, "pu_dragon:radiation_ore"), "creative breaks drop nothing");
            assertEquals("minecraft:air", block(p));
        } finally {
            // Restored in finally so the player returns to survival even when an assertion above
            // fails.
            player().setGameMode(GameType.SURVIVAL);
        }
    }
}
