// Stand-in for Minecraft's SpriteSet: the animation frames of a particle type, here as texture ids (null when the type has none loaded).
package net.minecraft.client.particle;

import net.minecraft.resources.Identifier;

public interface SpriteSet {
    /** The frame for a particle {@code age} ticks into a {@code lifetime}-tick life. */
    Identifier get(int age, int lifetime);

    Identifier first();
}
