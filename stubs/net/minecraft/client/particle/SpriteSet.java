// Stand-in for Minecraft's SpriteSet: the animation frames of a particle type, here as texture ids (first() is null: no particle textures are loaded).
package net.minecraft.client.particle;

import net.minecraft.resources.Identifier;

public interface SpriteSet {
    Identifier first();
}
