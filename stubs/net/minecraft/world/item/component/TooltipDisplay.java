// Stand-in for Minecraft's TooltipDisplay: which parts of a stack's tooltip show (a parameter type only: tooltips are not built here).
package net.minecraft.world.item.component;

public final class TooltipDisplay {
    private TooltipDisplay() { }
}
