// Stand-in for Minecraft's BlockTags: the block tag keys the mod tests, bound to the vanilla blocks kept here that the game's tag data lists.
package net.minecraft.tags;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockTags {
    public static final TagKey<Block> DIRT = bind("dirt", Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT);
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = bind("stone_ore_replaceables", Blocks.STONE);
    /**
     * No block holds this tag here; the game's tag lists deepslate and tuff.
     */
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = bind("deepslate_ore_replaceables");

    private static TagKey<Block> bind(String name, Block... members) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        for (Block b : members)
            if (BuiltInRegistries.BLOCK.wrapAsHolder(b) instanceof Holder.Reference<Block> ref) ref.bindTag(tag);
        return tag;
    }
}
