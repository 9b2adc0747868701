// Stand-in for Minecraft's Orientation: the front/up directions and side bias of a redstone update (carried, not used for propagation).
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up, SideBias sideBias) {
    public static Orientation of(Direction front, Direction up, SideBias sideBias) { return new Orientation(front, up, sideBias); }

    public enum SideBias { LEFT, RIGHT }
}
