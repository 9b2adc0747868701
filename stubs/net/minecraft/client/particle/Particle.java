// Stand-in for Minecraft's Particle: a client-side particle with position, motion, gravity, friction and a lifetime, moved each tick (no collision, nothing drawn).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final RandomSource random = RandomSource.create();
    protected double x, y, z, xd, yd, zd;
    protected float gravity, friction = 0.98f;
    protected boolean hasPhysics = true;
    protected int age, lifetime;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = (int) (4.0f / (random.nextFloat() * 0.9f + 0.1f));
    }

    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        x += xd;
        y += yd;
        z += zd;
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    /** Packed block/sky light used to draw it; no light engine here, so dark (0). */
    protected int getLightColor(float partialTick) { return 0; }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
