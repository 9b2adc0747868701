// Stand-in for Minecraft's Abilities: a player's flight/build/invulnerability flags (the flying speed is not kept).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;

    /** Nothing reads the flying speed back (no flight physics here), so it is not kept. */
    public void setFlyingSpeed(float speed) { }
}
