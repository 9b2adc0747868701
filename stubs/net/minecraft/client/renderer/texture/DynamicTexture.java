// Stand-in for Minecraft's DynamicTexture: a labelled texture holding a NativeImage; upload counts calls instead of sending pixels to a GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.pixels = image;
        upload();
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage image) { this.pixels = image; }

    public void upload() { uploads++; }

    public int uploadCount() { return uploads; }

    @Override public String toString() { return label.get(); }
}
