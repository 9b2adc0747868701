// Stand-in for Minecraft's DamageType: message id and hunger exhaustion (data-driven in the game).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
