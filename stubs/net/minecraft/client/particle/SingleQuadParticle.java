// Stand-in for Minecraft's SingleQuadParticle: a camera-facing quad particle with size, colour, alpha and a sprite id chosen from its sprite set by age.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    protected float rCol = 1f, gCol = 1f, bCol = 1f, alpha = 1f;
    protected Identifier sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, Identifier sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (isAlive()) sprite = sprites.get(age, lifetime);
    }

    protected abstract Layer getLayer();

    public enum Layer { OPAQUE, TRANSLUCENT }
}
