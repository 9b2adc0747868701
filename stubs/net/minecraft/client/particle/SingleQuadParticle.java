// Stand-in for Minecraft's SingleQuadParticle: a quad particle with the size and alpha its subclasses set; nothing is drawn, so colour and sprite are not kept.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

/**
 * setSpriteFromAge has an empty body here; the game picks the sprite from the set by age.
 */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    protected float alpha = 1f;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, Identifier sprite) { super(level, x, y, z); }

    /** Nothing is drawn, so the colour and the sprite are not kept. */
    public void setColor(float r, float g, float b) { }

    public void setSpriteFromAge(SpriteSet sprites) { }

    protected abstract Layer getLayer();

    public enum Layer { OPAQUE, TRANSLUCENT }
}
