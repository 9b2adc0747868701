// Stand-in for Minecraft's TextureManager: accepts texture registrations; nothing is drawn or looked up, so none is kept.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureManager {
    /** Nothing is drawn or looked up here, so the texture is not kept. */
    public void register(Identifier id, AbstractTexture texture) { }
}
