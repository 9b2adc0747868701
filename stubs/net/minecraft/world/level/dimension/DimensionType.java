// Stand-in for Minecraft's DimensionType: the build height range of a dimension (the fields a level needs).
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
