// Stand-in for Minecraft's DefaultPlayerSkin: picks one of the 18 default skins (9 characters, slim or wide) from a UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int i = Math.floorMod(id.hashCode(), NAMES.length * 2);
        String model = i < NAMES.length ? "slim" : "wide";
        return new PlayerSkin(new PlayerSkin.Texture(
                Identifier.withDefaultNamespace("textures/entity/player/" + model + "/" + NAMES[i % NAMES.length] + ".png")));
    }
}
