// Stand-in for Minecraft's PlayerSkin: the skin textures of a player (only the body texture is used).
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    /** The game's ClientAsset.Texture: a texture id. */
    public record Texture(Identifier texturePath) {
    }
}
