// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are shown (a parameter type only: tooltips are not built here).
package net.minecraft.world.item;

public interface TooltipFlag {
}
