// Stand-in for Minecraft's NativeImage: an image's size; pixel writes are bounds-checked, not stored (no native buffer, no upload).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
    }

    /** A write outside the image fails as in the game; the pixel itself is not kept (nothing reads pixels back here). */
    public void setPixelABGR(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + "," + y + ") outside " + width + "x" + height);
    }

    /**
     * Unlike the game's NativeImage, writes after close still pass here.
     */
    @Override
    public void close() { }
}
