// Stand-in for Minecraft's Window: a fixed 854x480 frame with the automatic GUI scale (2); no GLFW window exists.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854, height = 480;
    private final int guiScale;

    public Window() {
        int s = 1; // automatic scale: the largest that keeps the GUI at least 320x240
        while (width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        guiScale = s;
    }

    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    /** No native window: GLFW handle 0. */
    public long handle() { return 0L; }
}
