// Stand-in for Minecraft's Window: a fixed 854x480 frame with the automatic GUI scale (2); its GLFW handle is a hidden window of GLFW's null platform.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854, height = 480;
    private final int guiScale;

    public Window() {
        int s = 1; // automatic scale: the largest that keeps the GUI at least 320x240
        while (width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        guiScale = s;
    }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    private long handle;

    /** A hidden window of GLFW's null platform (no display; no key is ever down in it), made on first use, so GLFW key polling answers. */
    public synchronized long handle() {
        if (handle == 0L) {
            org.lwjgl.glfw.GLFW.glfwInitHint(org.lwjgl.glfw.GLFW.GLFW_PLATFORM, org.lwjgl.glfw.GLFW.GLFW_PLATFORM_NULL);
            if (!org.lwjgl.glfw.GLFW.glfwInit()) throw new IllegalStateException("GLFW (null platform) did not start");
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE, org.lwjgl.glfw.GLFW.GLFW_FALSE);
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CLIENT_API, org.lwjgl.glfw.GLFW.GLFW_NO_API);
            handle = org.lwjgl.glfw.GLFW.glfwCreateWindow(width, height, "", 0L, 0L);
        }
        return handle;
    }
}
