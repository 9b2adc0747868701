// Stand-in for Minecraft's ServerPlayer: the server-side player with its advancements and a connection that drops vanilla packets; changing level posts PlayerChangedDimensionEvent.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    @Override
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        ResourceKey<Level> from = this.<Level>level().dimension();
        // The inner teleport's result is dropped and true is returned; the game's ServerPlayer
        // returns that result, and first wakes a player who is sleeping.
        super.teleportTo(to, x, y, z, relatives, yRot, xRot, setCamera);
        if (from != to.dimension()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, to.dimension()));
        return true;
    }
}
