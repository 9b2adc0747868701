// Stand-in for Minecraft's Direction: the six unit directions (in the game's 3D data order) with their steps and axis.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y), UP(0, 1, 0, Axis.Y), NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z), WEST(-1, 0, 0, Axis.X), EAST(1, 0, 0, Axis.X);

    private final int sx, sy, sz;
    private final Axis axis;

    Direction(int sx, int sy, int sz, Axis axis) { this.sx = sx; this.sy = sy; this.sz = sz; this.axis = axis; }

    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public int get3DDataValue() { return ordinal(); }
    public Axis getAxis() { return axis; }

    public enum Axis { X, Y, Z }
}
