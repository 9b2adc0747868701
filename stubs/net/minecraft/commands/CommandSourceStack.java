// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity/player or console), where, on which server, with what permission level; replies go to the player who runs it.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    final int permissionLevel;
    private final MinecraftServer server;

    /** entity is null for the server console. */
    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /** In single-player there is no other operator to inform, so broadcastToAdmins changes nothing. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { deliver(message.get()); }

    public void sendFailure(Component message) { deliver(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    /**
     * Only players get replies; the game also sends console replies to the server log.
     */
    private void deliver(Component c) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(c);
    }
}
