// Stand-in for Minecraft's EntityArgument (player form): a player name, UUID or @s/@p/@r, resolved against the server's players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** The parsed text: "@s", "@p", "@r" or a name / UUID. */
    public record Selector(String token) {}

    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String token = context.getArgument(name, Selector.class).token();
        CommandSourceStack src = context.getSource();
        List<ServerPlayer> players = src.getServer() == null ? List.of() : src.getServer().getPlayerList().getPlayers();
        ServerPlayer found = switch (token) {
            case "@s" -> src.getEntity() instanceof ServerPlayer p ? p : null;
            case "@p" -> players.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(src.getPosition()))).orElse(null);
            case "@r" -> players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
            default -> players.stream().filter(p -> p.getName().getString().equalsIgnoreCase(token) || p.getUUID().toString().equalsIgnoreCase(token))
                    .findFirst().orElse(null);
        };
        if (found == null) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char c = reader.canRead() ? reader.read() : ' ';
            if (c == 'a' || c == 'e') {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage(c == 'a' ? "Only one entity is allowed, but the provided selector allows more than one"
                        : "Only players may be affected by this command, but the provided selector includes entities"), reader.getString(), start);
            }
            if (c != 's' && c != 'p' && c != 'r') {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Unknown selector type '@" + c + "'"), reader.getString(), start);
            }
            // Anything after the letter, such as a bracketed option list like [limit=1], is left
            // unread here, where the game parses selector options.
            return new Selector("@" + c);
        }
        String name = reader.readUnquotedString();
        // The game accepts a token that is not a UUID as a name only up to 16 characters; this
        // stub accepts up to 36 either way.
        if (name.isEmpty() || name.length() > 36) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), reader.getString(), start);
        }
        return new Selector(name);
    }
}
