// Stand-in for Minecraft's PalettedContainerFactory: a token a level hands out for making new (all-air) chunk sections.
package net.minecraft.world.level.chunk;

public final class PalettedContainerFactory {
    public static final PalettedContainerFactory INSTANCE = new PalettedContainerFactory();

    private PalettedContainerFactory() {}
}
