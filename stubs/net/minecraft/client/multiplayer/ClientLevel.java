// Stand-in for Minecraft's ClientLevel: a client-side view (isClientSide true) sharing a server level's blocks, entities and time; particles go to the client's ParticleEngine.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(Level serverLevel) { super(serverLevel, true); }

    @Override
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        super.addParticle(p, x, y, z, dx, dy, dz);
        Minecraft.getInstance().particleEngine.createParticle(this, p, x, y, z, dx, dy, dz);
    }
}
