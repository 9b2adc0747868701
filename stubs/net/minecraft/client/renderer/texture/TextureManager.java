// Stand-in for Minecraft's TextureManager: a map of texture id -> texture that register fills and getTexture reads.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
