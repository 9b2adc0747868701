// Stand-in for Minecraft's PlayerInfo: a tab-list entry (profile); offline players use the default skin for their UUID.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.id()); }
}
