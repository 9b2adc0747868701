// Stand-in for Minecraft's older GuiGraphics: no members, only files kept out of the build call it (the mod draws through GuiGraphicsExtractor).
package net.minecraft.client.gui;

public class GuiGraphics {
}
