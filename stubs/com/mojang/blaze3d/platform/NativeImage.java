// Stand-in for Minecraft's NativeImage: an ABGR pixel array in memory (no native buffer, no upload).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPixelABGR(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + "," + y + ") outside " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }

    public int getPixel(int x, int y) { return pixels[y * width + x]; }

    @Override
    public void close() { }
}
