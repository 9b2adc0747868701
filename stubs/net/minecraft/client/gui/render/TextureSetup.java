// Stand-in for Minecraft's TextureSetup: the textures a GUI element samples; the mod only asks for "no texture".
package net.minecraft.client.gui.render;

public final class TextureSetup {
    private static final TextureSetup NONE = new TextureSetup();

    private TextureSetup() {}

    public static TextureSetup noTexture() { return NONE; }
}
