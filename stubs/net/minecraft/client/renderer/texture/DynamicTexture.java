// Stand-in for Minecraft's DynamicTexture: a labelled texture; its image and uploads are accepted, not kept (no GPU, nothing reads them).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;

    public DynamicTexture(Supplier<String> label, NativeImage image) { this.label = label; }

    /** Nothing reads the image back and nothing is sent to a GPU, so neither the image nor an upload is kept. */
    public void setPixels(NativeImage image) { }

    public void upload() { }

    @Override public String toString() { return label.get(); }
}
