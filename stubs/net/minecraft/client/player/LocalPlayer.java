// Stand-in for Minecraft's LocalPlayer: the client's own player (same UUID/name as the server player) with its movement input; messages go to the client's chat and overlay.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends Player {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** Reads the movement keys into {@link #input}, then lets handlers change it (MovementInputUpdateEvent). */
    public void updateInput() {
        input.tick(Minecraft.getInstance().options);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
    }

    @Override
    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.addChatMessage(message); }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) Minecraft.getInstance().gui.setOverlayMessage(message, false);
        else Minecraft.getInstance().gui.addChatMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }
}
