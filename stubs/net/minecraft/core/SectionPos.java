// Stand-in for Minecraft's SectionPos: a 16x16x16 section's coordinates and the block<->section conversions.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(ChunkPos c, int sectionY) { return new SectionPos(c.x(), sectionY, c.z()); }
    public static int blockToSectionCoord(double block) { return net.minecraft.util.Mth.floor(block) >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
}
