// Stand-in for Minecraft's AbstractTexture: base of textures kept by the TextureManager; no GPU object.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
