// Stand-in for Brigadier's CommandDispatcher: a command tree; execute() parses the line against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    private record Parse<S>(StringReader reader, Map<String, Object> args, Command<S> command, boolean anyNode,
            List<CommandSyntaxException> errors) {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), null, false);
        if (p.reader().canRead()) {
            if (p.errors().size() == 1) throw p.errors().get(0);
            String msg = p.anyNode() ? "Incorrect argument for command" : "Unknown or incomplete command, see below for error";
            throw new CommandSyntaxException(new LiteralMessage(msg), input, p.reader().getCursor());
        }
        // The unknown-command text here is Minecraft's translated wording, while Brigadier itself
        // says "Unknown command".
        if (p.command() == null)
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command, see below for error"), input, p.reader().getCursor());
        // This stub has no redirects or forks, unlike Brigadier, whose execute follows them and
        // sums the results of forked runs.
        return p.command().run(new CommandContext<>(source, p.args()));
    }

    /** Tries each usable relevant child; the best parse consumes the whole input and has no errors. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> args, Command<S> command, boolean anyNode) {
        List<CommandSyntaxException> errors = new java.util.ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(original);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                child.parse(r, a);
                if (r.canRead() && r.peek() != ' ')
                    throw new CommandSyntaxException(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"), r.getString(), r.getCursor());
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> p;
            if (r.canRead(2)) {
                r.skip();
                p = parseNodes(child, r, source, a, child.getCommand(), true);
            } else p = new Parse<>(r, a, child.getCommand(), true, List.of());
            if (best == null || rank(p) < rank(best)) best = p;
        }
        return best != null ? best : new Parse<>(original, args, command, anyNode, errors);
    }

    private static int rank(Parse<?> p) { return (p.reader().canRead() ? 2 : 0) + (p.errors().isEmpty() ? 0 : 1); }
}
