/*
 * Builds and registers the /pud command tree and holds the handler behind each branch. A few
 * branches are open to any source: help, stats, info, achievements, progress, version, the
 * radiation checks and nuke. Most others are gated behind the gamemaster permission level.
 * Handlers read and write ModConfig's static fields directly, and go through RadiationJsonConfig's
 * getters and setters for the radiation JSON settings. Each config key has a pair of switch
 * tables, one for get and one for set; the set side reads the value back after writing it, then
 * the caller saves (and, for radiation settings, syncs to players). Nearly all feedback goes out
 * through the send and sendT helpers as unlogged success messages.
 */
package by.TeldeNex.pud.command;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.PuLogger;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.ServerUpdateChecker;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.handler.NuclearBlastHandler;
import by.TeldeNex.pud.handler.OverloadStackManager;
import by.TeldeNex.pud.handler.PuDragonAchievementHandler;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.network.ConfigSyncPayload;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationEnchantHelper;
import by.TeldeNex.pud.radiation.RadiationJsonConfig;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModDimensions;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.MarkerFactory;

/**
 * The EventBusSubscriber annotation hooks this class's static SubscribeEvent method onto the event
 * bus. That means the tree is rebuilt each time the server fires RegisterCommandsEvent, not built
 * once.
 */
@EventBusSubscriber(modid = "pu_dragon")
public class ModCommands {

    /**
     * Assembles the whole /pud literal tree in one builder expression, then hands it to the
     * dispatcher. The lambdas that wrap the handlers discard the handler's return value and always
     * report 1. logSet is the one exception, because it is bound by method reference.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The dispatcher comes from the event, so registration must happen inside this callback
        // and not at class load.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The build context is kept so ItemArgument.item can resolve item ids against the
        // registries of the server being set up. Without it the give branch could not be built.
        CommandBuildContext buildContext = event.getBuildContext();

        // Under "config" and "radiation config", the fixed literals sit beside a free-word "k"
        // argument. Brigadier prefers a matching literal over an argument. So "list", "set",
        // "save", "sync" and "reset" can never reach the key lookup as keys. Any branch carrying
        // requires(LEVEL_GAMEMASTERS) is hidden from, and rejected for, sources below that level,
        // together with everything nested under it.
        LiteralArgumentBuilder<CommandSourceStack> pud = Commands.literal("pud")
                .then(Commands.literal("help").executes(ctx -> { help(ctx); return 1; }))
                .then(Commands.literal("stats").executes(ctx -> { stats(ctx); return 1; }))
                .then(Commands.literal("debug")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("noise")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> { debugNoise(ctx, IntegerArgumentType.getInteger(ctx, "value")); return 1; })))
                        .then(Commands.literal("quantum")
                                .executes(ctx -> { debugQuantum(ctx, 60); return 1; })
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                        .executes(ctx -> { debugQuantum(ctx, IntegerArgumentType.getInteger(ctx, "seconds")); return 1; }))))
                .then(Commands.literal("info").executes(ctx -> { info(ctx); return 1; }))
                .then(Commands.literal("achievements").executes(ctx -> { achievements(ctx); return 1; }))
                .then(Commands.literal("progress").executes(ctx -> { progress(ctx); return 1; }))
                .then(Commands.literal("version").executes(ctx -> {
                    // The version branch has no permission check. It prints a heading, the running
                    // mod version and two more translated lines.
                    CommandSourceStack src = ctx.getSource();
                    src.sendSuccess(() -> Component.literal("§6").append(Component.translatable("gui.pud.text.13")), false);
                    src.sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.190").getString() + Pu_Dragon.getVersion()), false);
                    src.sendSuccess(() -> Component.literal("§7").append(Component.translatable("gui.pud.text.14")), false);
                    src.sendSuccess(() -> Component.literal("§7").append(Component.translatable("gui.pud.text.15")), false);
                    // The update-checker status line is added only when the source has a server
                    // attached. Its text is whatever ServerUpdateChecker reports at that moment;
                    // no new check starts here.
                    if (ctx.getSource().getServer() != null) {
                        String srvStatus = ServerUpdateChecker.getStatusText();
                        src.sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.191").getString() + srvStatus), false);
                    }
                    return 1;
                }))
                .then(Commands.literal("log").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("list").executes(ctx -> { logList(ctx); return 1; }))
                        .then(Commands.literal("set")
                                .then(Commands.argument("subsystem", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Tab completion offers every entry of LOG_SUBSYSTEMS,
                                            // whatever the player has typed so far. Free text is
                                            // still accepted and is validated later in logSet.
                                            for (String sub : LOG_SUBSYSTEMS) builder.suggest(sub);
                                            return builder.buildFuture();
                                        })
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 4))
                                                .executes(ModCommands::logSet))))
                        .then(Commands.literal("reset").executes(ctx -> {
                            // Puts every subsystem back to its default level in PuLogger. Passing
                            // true to sendSuccess lets the feedback also reach other operators and
                            // the server log, as it does for vanilla admin commands.
                            PuLogger.resetAllLevels();
                            ctx.getSource().sendSuccess(() -> Component.literal("§a").append(Component.translatable("gui.pud.text.17")), true);
                            return 1;
                        })))
                .then(Commands.literal("update").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("check").executes(ctx -> {
                            // A forced check needs the server instance. Without one the branch
                            // does nothing and still reports 1.
                            if (ctx.getSource().getServer() != null) {
                                ServerUpdateChecker.forceCheck(ctx.getSource().getServer());
                                ctx.getSource().sendSuccess(() -> Component.literal("§e").append(Component.translatable("gui.pud.text.18")), true);
                            }
                            return 1;
                        }))
                        .then(Commands.literal("status").executes(ctx -> {
                            // Both values are read once, before any message is built, so the lines
                            // describe one snapshot even if a background check finishes meanwhile.
                            String status = ServerUpdateChecker.getStatusText();
                            String latest = ServerUpdateChecker.getLatestVersion();
                            ctx.getSource().sendSuccess(() -> Component.literal("§6").append(Component.translatable("gui.pud.text.19")), false);
                            ctx.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.194").getString() + Pu_Dragon.getVersion()), false);
                            // An empty latest version means nothing has been fetched yet. It is
                            // shown as a translated placeholder instead of a bare "v". A fetched
                            // value such as "1.4.0" prints as "v1.4.0".
                            ctx.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.195").getString() + (latest.isEmpty() ? Component.translatable("cmd.pud.text.196").getString() : "v" + latest)), false);
                            ctx.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.197").getString() + status), false);
                            ctx.getSource().sendSuccess(() -> Component.translatable("gui.pud.text.20"), false);
                            return 1;
                        })))
                .then(Commands.literal("config").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("list").executes(ctx -> { listCfg(ctx); return 1; }))
                        .then(Commands.literal("set").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("radiation_difficulty")
                                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 3))
                                                .executes(ctx -> {
                                                    // The argument is bounded to 0..3 at parse time, so
                                                    // out-of-range input never reaches this lambda.
                                                    int val = IntegerArgumentType.getInteger(ctx, "value");
                                                    ModConfig.radiationDifficulty = val;
                                                    // The difficulty field is assigned first so
                                                    // applyRadiationDifficulty works from the new value.
                                                    // Swapping the two lines would apply the previous
                                                    // difficulty.
                                                    ModConfig.applyRadiationDifficulty();
                                                    // 持久化难度配置到磁盘
                                                    try {
                                                        ModConfig.saveServerConfig();
                                                    } catch (Exception e) {
                                                        // A failed save is only logged. The in-memory
                                                        // difficulty stays changed and the success message
                                                        // below is still sent, so the change lasts until
                                                        // restart even without a file.
                                                        Pu_Dragon.LOGGER.warn("难度配置持久化失败: {}", e.getMessage());
                                                    }
                                                    // The translation receives the chosen number as its
                                                    // argument, and the feedback is broadcast to
                                                    // operators because of the true flag.
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.translatable("command.pud.difficulty.set", val), true);
                                                    return 1;
                                                }))))
                        .then(Commands.argument("k", StringArgumentType.word())
                                .executes(ctx -> { getCfg(ctx); return 1; })
                                .then(Commands.argument("v", StringArgumentType.greedyString())
                                        .executes(ctx -> { setCfg(ctx); return 1; })))
                        .then(Commands.literal("sync").executes(ctx -> {
                            // A snapshot of the current config is taken with fromCurrent and
                            // pushed to every connected player. Any exception, from building or
                            // from sending, is turned into an error line for the sender plus a
                            // logged stack trace.
                            try {
                                ConfigSyncPayload payload = ConfigSyncPayload.fromCurrent();
                                // sendToAllPlayers reaches only players online now. Anyone joining
                                // later does not get this packet from this command.
                                PacketDistributor.sendToAllPlayers(payload);
                                ctx.getSource().sendSuccess(() -> Component.literal("§a").append(Component.translatable("gui.pud.text.21")), false);
                            } catch (Exception e) {
                                ctx.getSource().sendSuccess(() -> Component.literal("§c").append(Component.translatable("gui.pud.text.22")), false);
                                // The log message text is resolved with getString on the server
                                // side, so it is written in the server's language, not the
                                // sender's.
                                Pu_Dragon.LOGGER.error(Component.translatable("cmd.pud.text.198").getString(), e);
                            }
                            return 1;
                        }))
                        .then(Commands.literal("save").executes(ctx -> {
                            try {
                                // Writes the current in-memory server config to disk. Nothing is
                                // re-read or re-applied here; failures are caught and reported
                                // just as for sync.
                                ModConfig.saveServerConfig();
                                ctx.getSource().sendSuccess(() -> Component.literal("§a").append(Component.translatable("gui.pud.text.23")), false);
                            } catch (Exception e) {
                                ctx.getSource().sendSuccess(() -> Component.literal("§c").append(Component.translatable("gui.pud.text.24")), false);
                                Pu_Dragon.LOGGER.error(Component.translatable("cmd.pud.text.199").getString(), e);
                            }
                            return 1;
                        })))
                .then(Commands.literal("check")
                        .then(Commands.literal("radiation").executes(ctx -> {
                            // This top-level check only answers player sources. From the console
                            // it silently does nothing and still returns 1.
                            if (ctx.getSource().getPlayer() != null) {
                                int rad = RadiationManager.getRadiationLevel(ctx.getSource().getPlayer());
                                ctx.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.200").getString() + rad + " / 100"), false);
                            }
                            return 1;
                        })))
                .then(Commands.literal("reload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(ctx -> { reload(ctx); return 1; }))
                .then(Commands.literal("teleport").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> { tpRad(ctx); return 1; })
                        .then(Commands.literal("overworld").executes(ctx -> { tpOver(ctx); return 1; })))
                .then(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("t", EntityArgument.player())
                                .then(Commands.argument("i", ItemArgument.item(buildContext))
                                        .executes(ctx -> { give(ctx); return 1; }))))
                .then(Commands.literal("toggle").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("a", StringArgumentType.word()).executes(ctx -> { toggle(ctx); return 1; })))
                .then(Commands.literal("nuke").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Nothing starts for a player who is not a plutonium dragon, nor on
                            // cooldown (its overlay says how long).
                            if (!PlutoniumDragonEvents.isPlutoniumDragon(player))
                                ctx.getSource().sendFailure(Component.translatable("message.pud.not_plutonium_dragon"));
                            else if (NuclearBlastHandler.triggerNuclearBlast(player))
                                ctx.getSource().sendSuccess(() -> Component.translatable("command.pud.nuke.success"), false);
                            // The command returns 1 whether the blast started, was refused for a
                            // non-dragon, or was refused inside triggerNuclearBlast. Only the
                            // feedback text differs.
                            return 1;
                        }))
                .then(Commands.literal("radiation")
                        .then(Commands.literal("check")
                                .executes(ctx -> { radiationCheck(ctx); return 1; })
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> { radiationCheckOther(ctx); return 1; })))
                        .then(Commands.literal("get").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> { radiationGet(ctx); return 1; })
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> { radiationGetOther(ctx); return 1; })))
                        .then(Commands.literal("set").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> { radiationSet(ctx); return 1; }))))
                        .then(Commands.literal("reset").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> { radiationReset(ctx); return 1; })))
                        .then(Commands.literal("info").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> { radiationInfo(ctx); return 1; }))
                        .then(Commands.literal("decay_chunks").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> { radiationDecayChunks(ctx); return 1; }))
                        .then(Commands.literal("config").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("list").executes(ctx -> { radConfigList(ctx); return 1; }))
                                .then(Commands.literal("save").executes(ctx -> { radConfigSave(ctx); return 1; }))
                                .then(Commands.literal("reset").executes(ctx -> { radConfigReset(ctx); return 1; }))
                                .then(Commands.literal("sync").executes(ctx -> { radConfigSync(ctx); return 1; }))
                                .then(Commands.argument("k", StringArgumentType.word())
                                        .executes(ctx -> { radConfigGet(ctx); return 1; })
                                        .then(Commands.argument("v", StringArgumentType.greedyString())
                                                .executes(ctx -> { radConfigSet(ctx); return 1; })))));

        // Registering a literal that already exists merges its children into the existing node, so
        // running this again on a rebuilt dispatcher starts from that dispatcher's own tree.
        dispatcher.register(pud);
    }

    /** Subsystems whose log level /pud log set accepts, named as PuLogger's markers. */
    private static final String[] LOG_SUBSYSTEMS = {"CORE", "CONFIG", "NETWORK", "FLIGHT", "OVERLOAD",
            "RADIATION", "SKILL", "EFFECT", "COMMAND", "UPDATE", "COMBAT", "CLIENT"};

    /**
     * Prints a heading and then the single string PuLogger.getAllLevels returns, as one literal
     * message, so any layout inside that string is PuLogger's.
     */
    private static void logList(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal("§6").append(Component.translatable("gui.pud.text.16")), false);
        ctx.getSource().sendSuccess(() -> Component.literal(PuLogger.getAllLevels()), false);
    }

    /**
     * The one handler bound by method reference, so its own return value reaches Brigadier. That
     * value is 1 on success and 0 for an unknown subsystem.
     */
    private static int logSet(CommandContext<CommandSourceStack> ctx) {
        // Case-insensitive; an unknown subsystem is reported and changes no level.
        String sub = StringArgumentType.getString(ctx, "subsystem").toUpperCase();
        int level = IntegerArgumentType.getInteger(ctx, "level");
        // Matching runs against the already upper-cased input. "radiation" and "RADIATION"
        // therefore both pass, while a subsystem missing from LOG_SUBSYSTEMS is refused even if
        // PuLogger has a marker for it.
        if (!java.util.Arrays.asList(LOG_SUBSYSTEMS).contains(sub)) {
            ctx.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.192").getString() + sub), false);
            // Returning 0 marks the command as having done nothing. The message is still sent as a
            // success-style line, not through sendFailure.
            return 0;
        }
        // SLF4J's MarkerFactory gives back the marker registered under that name, so the level is
        // keyed by the same marker object the subsystem's log calls use.
        PuLogger.setLevel(MarkerFactory.getMarker(sub), level);
        // level is between 0 and 4 thanks to the argument bounds, and it indexes LEVEL_NAMES
        // directly to print the level's name. This feedback is broadcast to operators.
        ctx.getSource().sendSuccess(() -> Component.literal("§a" + sub + Component.translatable("cmd.pud.text.193").getString() + PuLogger.LEVEL_NAMES[level]), true);
        return 1;
    }

    /**
     * Sends the general help lines to everyone, then the admin lines only to sources that pass the
     * same gamemaster permission test the admin branches use. What a player is shown therefore
     * matches what they can run.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        send(ctx, Component.translatable("cmd.pud.text.0").getString());
        send(ctx, Component.translatable("cmd.pud.text.1").getString());
        send(ctx, Component.translatable("cmd.pud.text.2").getString());
        send(ctx, Component.translatable("cmd.pud.text.3").getString());
        send(ctx, Component.translatable("cmd.pud.text.4").getString());
        send(ctx, Component.translatable("cmd.pud.text.5").getString());
        send(ctx, Component.translatable("cmd.pud.text.6").getString());
        send(ctx, Component.translatable("cmd.pud.text.7").getString());
        // The predicate is built fresh and tested against this source. An operator and a
        // non-operator running the same command see different line counts.
        if (Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(ctx.getSource())) {
            send(ctx, Component.translatable("cmd.pud.text.8").getString());
            send(ctx, Component.translatable("cmd.pud.text.9").getString());
            send(ctx, Component.translatable("cmd.pud.text.10").getString());
            send(ctx, Component.translatable("cmd.pud.text.11").getString());
            send(ctx, Component.translatable("cmd.pud.text.12").getString());
            send(ctx, Component.translatable("cmd.pud.text.13").getString());
            send(ctx, Component.translatable("cmd.pud.text.14").getString());
            send(ctx, Component.translatable("cmd.pud.text.15").getString());
            send(ctx, Component.translatable("cmd.pud.text.16").getString());
            send(ctx, Component.translatable("cmd.pud.text.17").getString());
            send(ctx, Component.translatable("cmd.pud.radcfg.usage").getString());
        }
        return 1;
    }

    /**
     * Sends a noise-preview value from 0 to 100 to the calling player's client through ModNetwork.
     * The catch turns a non-player source into a translated "player only" failure instead of
     * Brigadier's generic error.
     */
    private static int debugNoise(CommandContext<CommandSourceStack> ctx, int value) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            ModNetwork.sendNoisePreview(player, value);
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("command.pud.debug.noise", value), false);
        } catch (CommandSyntaxException e) {
            // Reached only when getPlayerOrException throws, which is before anything is sent. No
            // packet leaves for console or command-block sources.
            ctx.getSource().sendFailure(Component.translatable("command.pud.error.player_only"));
        }
        return 1;
    }

    /**
     * Applies the quantumized effect to the caller for the given number of seconds. Run without an
     * argument, the registration passes 60.
     */
    private static int debugQuantum(CommandContext<CommandSourceStack> ctx, int seconds) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            // Effect durations are in ticks at 20 per second, so seconds * 20 converts them. The
            // default of 60 seconds gives 1200 ticks, and the largest allowed value, 3600, gives
            // 72000 ticks, well inside int range. Amplifier 0 is the first level.
            player.addEffect(new MobEffectInstance(ModEffects.quantumizedHolder(),
                    seconds * 20, 0));
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("command.pud.debug.quantum_applied", seconds), false);
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.translatable("command.pud.error.player_only"));
        }
        return 1;
    }

    /**
     * Reloads config without a server restart, and reports success without checking the outcome of
     * either call.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // bake runs before the entity radiation reload, so anything that reload reads from
        // ModConfig already holds the freshly baked values.
        ModConfig.bake();
        PlutoniumDragonEvents.reloadEntityRadiationConfig();
        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.pud.reload.success"), false);
        return 1;
    }

    /**
     * Player-only: getPlayerOrException throws for other sources, and Brigadier reports that to
     * the sender. Prints the version, dragon status, current radiation out of 100, the global
     * effects switch and the flight flag.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        send(ctx, Component.translatable("cmd.pud.text.29").getString());
        send(ctx, Component.translatable("cmd.pud.text.30").getString());
        send(ctx, Component.translatable("cmd.pud.text.31").getString() + Pu_Dragon.getVersion());
        send(ctx, Component.translatable("cmd.pud.text.32").getString() + (PlutoniumDragonEvents.isPlutoniumDragon(player) ? Component.translatable("cmd.pud.text.33").getString() : Component.translatable("cmd.pud.text.34").getString()));
        send(ctx, Component.translatable("cmd.pud.text.35").getString() + RadiationManager.getRadiationLevel(player) + " / 100");
        send(ctx, Component.translatable("cmd.pud.text.36").getString() + (ModConfig.effectsMasterEnabled ? Component.translatable("cmd.pud.text.37").getString() : Component.translatable("cmd.pud.text.38").getString()));
        // FlightData may be null for this player, so flight counts as available only when the data
        // exists and its hasFlight is set.
        FlightData flightData = FlightData.getData(player);
        boolean canFly = flightData != null && flightData.hasFlight;
        send(ctx, Component.translatable("cmd.pud.text.39").getString() + (canFly ? Component.translatable("cmd.pud.text.40").getString() : Component.translatable("cmd.pud.text.41").getString()));
        send(ctx, Component.translatable("cmd.pud.text.42").getString());
        return 1;
    }

    /**
     * Gathers the caller's progress from several sources: ten mod advancements, two counters kept
     * in persistent data, and, for dragons only, growth and how many active skills are unlocked.
     */
    private static int progress(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The player's display name is placed between a literal heading prefix and a translated
        // suffix.
        send(ctx, "§6=== " + player.getName().getString() + Component.translatable("cmd.pud.text.43").getString());
        send(ctx, Component.translatable("cmd.pud.text.44").getString());

        // ===== 1. 成就进度 =====
        Identifier[] allAchievements = {
                Pu_Dragon.res("mine_uranium_ore"),
                Pu_Dragon.res("get_plutonium_crystal"),
                Pu_Dragon.res("enter_radiation_world"),
                Pu_Dragon.res("radiation_protection"),
                Pu_Dragon.res("nuclear_blast"),
                Pu_Dragon.res("doomsday"),
                Pu_Dragon.res("overload_first"),
                Pu_Dragon.res("radiation_breath_master"),
                Pu_Dragon.res("skill_master"),
                Pu_Dragon.res("ancient_dragon")
        };
        // displayNames lines up with allAchievements by index. Adding or reordering one array
        // without the other would label an advancement with the wrong name.
        String[] displayNames = {
                Component.translatable("cmd.pud.text.45").getString(),
                Component.translatable("cmd.pud.text.46").getString(),
                Component.translatable("cmd.pud.text.47").getString(),
                Component.translatable("cmd.pud.text.48").getString(),
                Component.translatable("cmd.pud.text.49").getString(),
                Component.translatable("cmd.pud.text.50").getString(),
                Component.translatable("cmd.pud.text.51").getString(),
                Component.translatable("cmd.pud.text.52").getString(),
                Component.translatable("cmd.pud.text.53").getString(),
                Component.translatable("cmd.pud.text.54").getString()
        };
        // anyFound tracks only whether some advancement exists on the server, not whether any is
        // done. The closing fallback line appears when none of the ten ids is registered.
        boolean anyFound = false;
        for (int i = 0; i < allAchievements.length; i++) {
            // Advancements missing from the server's set, for example ones removed by a data pack,
            // are skipped without a line instead of failing.
            AdvancementHolder adv = player.level().getServer().getAdvancements().get(allAchievements[i]);
            if (adv != null) {
                // getOrStartProgress creates a progress entry if the player has none. isDone is
                // then false, so the advancement prints with the grey cross.
                boolean done = player.getAdvancements().getOrStartProgress(adv).isDone();
                send(ctx, (done ? "§a✔ " : "§7✘ ") + displayNames[i]);
                anyFound = true;
            }
        }
        send(ctx, Component.translatable("cmd.pud.text.55").getString());

        // ===== 2. 核爆次数 =====
        int nukeCount = player.getPersistentData().getIntOr("pu_dragon_nuke_count", 0);
        // The nuke counter defaults to 0 when the key is missing. The completion suffix is added
        // from 10 uses on: 9 shows "9 / 10", while 12 shows "12 / 10" plus the suffix.
        send(ctx, Component.translatable("cmd.pud.text.56").getString() + nukeCount + " / 10" + (nukeCount >= 10 ? Component.translatable("cmd.pud.text.57").getString() : ""));

        // ===== 3. 辐射吐息使用次数 =====
        int breathCount = player.getPersistentData().getIntOr("pu_dragon_breath_use_count", 0);
        // Same pattern as the nuke line, with a target of 100 breath uses taken from its own
        // persistent-data key.
        send(ctx, Component.translatable("cmd.pud.text.58").getString() + breathCount + " / 100" + (breathCount >= 100 ? Component.translatable("cmd.pud.text.57").getString() : ""));

        // ===== 4. 成长进度 =====
        Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
        // Growth and skills are shown only when the dragon capability is present and the player is
        // currently a dragon. Other players skip both lines completely.
        if (opt.isPresent() && opt.get().isDragon()) {
            double growth = opt.get().getGrowth();
            // Growth is a fraction shown as a whole percent. For example, 0.956 prints "96% /
            // 100%". The suffix is based on the raw value, so 0.95 and above count as complete
            // even when the printed percent is below 100.
            send(ctx, Component.translatable("cmd.pud.text.59").getString() + String.format("%.0f%%", growth * 100) + " / 100%" + (growth >= 0.95 ? Component.translatable("cmd.pud.text.57").getString() : ""));

            // ===== 5. 技能解锁进度 =====
            int unlocked = 0;
            // total follows the length of ACTIVE_SKILLS, so the ratio adjusts if skills are added
            // there.
            int total = PuDragonAchievementHandler.ACTIVE_SKILLS.length;
            for (String skill : PuDragonAchievementHandler.ACTIVE_SKILLS) {
                // A skill counts as unlocked from manual ability level 1 upward. With 3 of 5
                // skills at level 1 or more, this prints "3 / 5" and adds no suffix.
                if (SkillEffectHandler.getManualAbilityLevel(player, skill) >= 1) {
                    unlocked++;
                }
            }
            send(ctx, Component.translatable("cmd.pud.text.60").getString() + unlocked + " / " + total + (unlocked >= total ? Component.translatable("cmd.pud.text.57").getString() : ""));
        }

        // This fallback depends only on advancement registration. A player with counters and
        // growth still sees it when none of the advancements exists.
        if (!anyFound) {
            send(ctx, Component.translatable("cmd.pud.text.61").getString());
        }
        return 1;
    }

    /**
     * Prints the server config keys with their current values. Each row uses a translation key of
     * the form command.pud.cfg.<name>, with the value passed as its argument.
     */
    private static int listCfg(CommandContext<CommandSourceStack> ctx) {
        send(ctx, "§6=== " + Component.translatable("cmd.pud.text.62").getString() + " ===");
        sendT(ctx, "command.pud.cfg.nuclearBlastRadius", ModConfig.nuclearBlastRadius);
        sendT(ctx, "command.pud.cfg.nuclearBlastExplosionPower", ModConfig.nuclearBlastExplosionPower);
        sendT(ctx, "command.pud.cfg.nuclearBlastBreakBlocks", ModConfig.nuclearBlastBreakBlocks);
        sendT(ctx, "command.pud.cfg.nuclearBlastSpawnFire", ModConfig.nuclearBlastSpawnFire);
        sendT(ctx, "command.pud.cfg.nuclearBlastRadiationDamage", ModConfig.nuclearBlastRadiationDamage);
        sendT(ctx, "command.pud.cfg.nuclearBlastFireDamage", ModConfig.nuclearBlastFireDamage);
        sendT(ctx, "command.pud.cfg.nuclearBlastBlockCleanupBatchSize", ModConfig.nuclearBlastBlockCleanupBatchSize);
        sendT(ctx, "command.pud.cfg.flightEnabledNewborn", ModConfig.flightEnabledNewborn);
        sendT(ctx, "command.pud.cfg.flightSpeedNewborn", ModConfig.flightSpeedNewborn);
        sendT(ctx, "command.pud.cfg.growthSpeedMultiplier", ModConfig.growthSpeedMultiplier);
        sendT(ctx, "command.pud.cfg.manaRegenBase", ModConfig.manaRegenBase);
        sendT(ctx, "command.pud.cfg.whiteHoleBlockDestruction", ModConfig.whiteHoleBlockDestruction);
        sendT(ctx, "command.pud.cfg.laserBreakBlocks", ModConfig.laserBreakBlocks);
        sendT(ctx, "command.pud.cfg.skillBlockDestruction", ModConfig.skillBlockDestruction);
        sendT(ctx, "command.pud.cfg.blastPhysicsEnabled", ModConfig.blastPhysicsEnabled);
        sendT(ctx, "command.pud.cfg.radiationDamageEnabled", ModConfig.radiationDamageEnabled);
        sendT(ctx, "command.pud.cfg.radiationAffectsPlayers", ModConfig.radiationAffectsPlayers);
        sendT(ctx, "command.pud.cfg.radiationCheckInterval", ModConfig.radiationCheckInterval);
        sendT(ctx, "command.pud.cfg.radiationBlockScanRadius", ModConfig.radiationBlockScanRadius);
        sendT(ctx, "command.pud.cfg.radiationDamageRadius", ModConfig.radiationDamageRadius);
        sendT(ctx, "command.pud.cfg.radiationBaseBlockDamage", ModConfig.radiationBaseBlockDamage);
        sendT(ctx, "command.pud.cfg.radiationBaseItemDamage", ModConfig.radiationBaseItemDamage);
        sendT(ctx, "command.pud.cfg.radiationMaxDamagePerTick", ModConfig.radiationMaxDamagePerTick);
        sendT(ctx, "command.pud.cfg.radiationBaseEnv", ModConfig.radiationBaseEnv);
        sendT(ctx, "command.pud.cfg.quantumMaxDuration", ModConfig.quantumMaxDuration);
        sendT(ctx, "command.pud.cfg.quantumMaxStacks", ModConfig.quantumMaxStacks);
        sendT(ctx, "command.pud.cfg.highSpeedDamageEnabled", ModConfig.highSpeedDamageEnabled);
        sendT(ctx, "command.pud.cfg.highSpeedDamageThreshold", ModConfig.highSpeedDamageThreshold);
        sendT(ctx, "command.pud.cfg.highSpeedDamageMultiplier", ModConfig.highSpeedDamageMultiplier);
        sendT(ctx, "command.pud.cfg.highSpeedDamageRadius", ModConfig.highSpeedDamageRadius);
        sendT(ctx, "command.pud.cfg.highSpeedDamageInterval", ModConfig.highSpeedDamageInterval);
        sendT(ctx, "command.pud.cfg.nuclearBlastPhase2EffectsEnabled", ModConfig.nuclearBlastPhase2EffectsEnabled);
        sendT(ctx, "command.pud.cfg.tacticalNukePhase2EffectsEnabled", ModConfig.tacticalNukePhase2EffectsEnabled);
        sendT(ctx, "command.pud.cfg.oreVeinSize", ModConfig.oreVeinSize);
        sendT(ctx, "command.pud.cfg.oreVeinsPerChunk", ModConfig.oreVeinsPerChunk);
        sendT(ctx, "command.pud.cfg.oreMaxHeight", ModConfig.oreMaxHeight);
        sendT(ctx, "command.pud.cfg.oreMinHeight", ModConfig.oreMinHeight);
        sendT(ctx, "command.pud.cfg.oreAirExposureDiscard", ModConfig.oreAirExposureDiscard);
        sendT(ctx, "command.pud.cfg.forestDragonRadiationResistance", ModConfig.forestDragonRadiationResistance);
        sendT(ctx, "command.pud.cfg.seaDragonRadiationResistance", ModConfig.seaDragonRadiationResistance);
        sendT(ctx, "command.pud.cfg.caveDragonRadiationResistance", ModConfig.caveDragonRadiationResistance);
        sendT(ctx, "command.pud.cfg.mekanismPushRadiation", ModConfig.mekanismPushRadiation);
        sendT(ctx, "command.pud.cfg.mekanismPushScale", ModConfig.mekanismPushScale);
        sendT(ctx, "command.pud.cfg.mekanismGearProtection", ModConfig.mekanismGearProtection);
        sendT(ctx, "command.pud.cfg.mekanismSuitReduction", ModConfig.mekanismSuitReduction);
        sendT(ctx, "command.pud.cfg.nuclearRadiationSuitReduction", ModConfig.nuclearRadiationSuitReduction);
        sendT(ctx, "command.pud.cfg.createNuclearSuitReduction", ModConfig.createNuclearSuitReduction);
        sendT(ctx, "command.pud.cfg.effectsMasterEnabled", ModConfig.effectsMasterEnabled);
        sendT(ctx, "command.pud.cfg.effectLaserSkyBeam", ModConfig.effectLaserSkyBeam);
        sendT(ctx, "command.pud.cfg.effectChargeFx", ModConfig.effectChargeFx);
        sendT(ctx, "command.pud.cfg.effectCastFx", ModConfig.effectCastFx);
        sendT(ctx, "command.pud.cfg.effectBreathFx", ModConfig.effectBreathFx);
        sendT(ctx, "command.pud.cfg.effectSkillHitFx", ModConfig.effectSkillHitFx);
        sendT(ctx, "command.pud.cfg.effectPassiveFx", ModConfig.effectPassiveFx);
        sendT(ctx, "command.pud.cfg.effectWhiteHoleFx", ModConfig.effectWhiteHoleFx);
        sendT(ctx, "command.pud.cfg.effectDecayFx", ModConfig.effectDecayFx);
        sendT(ctx, "command.pud.cfg.effectProjectileFx", ModConfig.effectProjectileFx);
        sendT(ctx, "command.pud.cfg.effectGravityFx", ModConfig.effectGravityFx);
        sendT(ctx, "command.pud.cfg.effectReflectFx", ModConfig.effectReflectFx);
        sendT(ctx, "command.pud.cfg.effectMiscFx", ModConfig.effectMiscFx);
        // The hint row uses a translation key with no arguments, which the varargs sendT allows.
        sendT(ctx, "command.pud.radchunk.hint");
        send(ctx, Component.translatable("cmd.pud.text.63").getString());
        return 1;
    }

    /**
     * Looks up a single server config key. Matching is exact and case-sensitive because it is a
     * String switch, and an unknown key produces a red "unknown key" line rather than a failure.
     */
    private static int getCfg(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "k");
        String val = getServerConfigValue(key);
        // null is getServerConfigValue's signal for "no such key". Any real value comes back as a
        // non-null string.
        if (val == null) {
            send(ctx, "§c" + Component.translatable("cmd.pud.text.64").getString() + key);
            return 1;
        }
        send(ctx, "§a" + key + "§r = §e" + val);
        return 1;
    }

    /**
     * Writes one server config key from a free-text value, echoes what was stored, then saves the
     * file.
     */
    private static int setCfg(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "k");
        String val = StringArgumentType.getString(ctx, "v");
        String result = setServerConfigValue(key, val);
        // null means the key matched no case in setServerConfigValue, so nothing was assigned and
        // no save happens.
        if (result == null) {
            send(ctx, "§c" + Component.translatable("cmd.pud.text.67").getString() + key);
            return 1;
        }
        send(ctx, "§a" + key + Component.translatable("cmd.pud.text.65").getString() + result);
        // The save runs for any non-null result. When the result is the parse-error text, the
        // parse threw before the field was assigned, so the saved value is still the old one.
        ModConfig.saveServerConfig();
        return 1;
    }

    /**
     * Read side of the key table. It is used both by get and to read a value back after set, so
     * the echo after a set shows the clamped or parsed value, not the raw input.
     * serverNotificationsEnabled can be read and written here but has no row in listCfg.
     */
    private static String getServerConfigValue(String key) {
        return switch (key) {
            case "nuclearBlastRadius" -> String.valueOf(ModConfig.nuclearBlastRadius);
            case "nuclearBlastExplosionPower" -> String.valueOf(ModConfig.nuclearBlastExplosionPower);
            case "nuclearBlastBreakBlocks" -> String.valueOf(ModConfig.nuclearBlastBreakBlocks);
            case "nuclearBlastSpawnFire" -> String.valueOf(ModConfig.nuclearBlastSpawnFire);
            case "nuclearBlastRadiationDamage" -> String.valueOf(ModConfig.nuclearBlastRadiationDamage);
            case "nuclearBlastFireDamage" -> String.valueOf(ModConfig.nuclearBlastFireDamage);
            case "nuclearBlastBlockCleanupBatchSize" -> String.valueOf(ModConfig.nuclearBlastBlockCleanupBatchSize);
            case "flightEnabledNewborn" -> String.valueOf(ModConfig.flightEnabledNewborn);
            case "flightSpeedNewborn" -> String.valueOf(ModConfig.flightSpeedNewborn);
            case "growthSpeedMultiplier" -> String.valueOf(ModConfig.growthSpeedMultiplier);
            case "manaRegenBase" -> String.valueOf(ModConfig.manaRegenBase);
            case "whiteHoleBlockDestruction" -> String.valueOf(ModConfig.whiteHoleBlockDestruction);
            case "laserBreakBlocks" -> String.valueOf(ModConfig.laserBreakBlocks);
            case "skillBlockDestruction" -> String.valueOf(ModConfig.skillBlockDestruction);
            case "blastPhysicsEnabled" -> String.valueOf(ModConfig.blastPhysicsEnabled);
            case "radiationDamageEnabled" -> String.valueOf(ModConfig.radiationDamageEnabled);
            case "radiationAffectsPlayers" -> String.valueOf(ModConfig.radiationAffectsPlayers);
            case "radiationCheckInterval" -> String.valueOf(ModConfig.radiationCheckInterval);
            case "radiationBlockScanRadius" -> String.valueOf(ModConfig.radiationBlockScanRadius);
            case "radiationDamageRadius" -> String.valueOf(ModConfig.radiationDamageRadius);
            case "radiationBaseBlockDamage" -> String.valueOf(ModConfig.radiationBaseBlockDamage);
            case "radiationBaseItemDamage" -> String.valueOf(ModConfig.radiationBaseItemDamage);
            case "radiationMaxDamagePerTick" -> String.valueOf(ModConfig.radiationMaxDamagePerTick);
            case "radiationBaseEnv" -> String.valueOf(ModConfig.radiationBaseEnv);
            case "quantumMaxDuration" -> String.valueOf(ModConfig.quantumMaxDuration);
            case "quantumMaxStacks" -> String.valueOf(ModConfig.quantumMaxStacks);
            case "highSpeedDamageEnabled" -> String.valueOf(ModConfig.highSpeedDamageEnabled);
            case "highSpeedDamageThreshold" -> String.valueOf(ModConfig.highSpeedDamageThreshold);
            case "highSpeedDamageMultiplier" -> String.valueOf(ModConfig.highSpeedDamageMultiplier);
            case "highSpeedDamageRadius" -> String.valueOf(ModConfig.highSpeedDamageRadius);
            case "highSpeedDamageInterval" -> String.valueOf(ModConfig.highSpeedDamageInterval);
            case "nuclearBlastPhase2EffectsEnabled" -> String.valueOf(ModConfig.nuclearBlastPhase2EffectsEnabled);
            case "tacticalNukePhase2EffectsEnabled" -> String.valueOf(ModConfig.tacticalNukePhase2EffectsEnabled);
            case "oreVeinSize" -> String.valueOf(ModConfig.oreVeinSize);
            case "oreVeinsPerChunk" -> String.valueOf(ModConfig.oreVeinsPerChunk);
            case "oreMaxHeight" -> String.valueOf(ModConfig.oreMaxHeight);
            case "oreMinHeight" -> String.valueOf(ModConfig.oreMinHeight);
            case "oreAirExposureDiscard" -> String.valueOf(ModConfig.oreAirExposureDiscard);
            case "forestDragonRadiationResistance" -> String.valueOf(ModConfig.forestDragonRadiationResistance);
            case "seaDragonRadiationResistance" -> String.valueOf(ModConfig.seaDragonRadiationResistance);
            case "caveDragonRadiationResistance" -> String.valueOf(ModConfig.caveDragonRadiationResistance);
            case "mekanismPushRadiation" -> String.valueOf(ModConfig.mekanismPushRadiation);
            case "mekanismPushScale" -> String.valueOf(ModConfig.mekanismPushScale);
            case "mekanismGearProtection" -> String.valueOf(ModConfig.mekanismGearProtection);
            case "mekanismSuitReduction" -> String.valueOf(ModConfig.mekanismSuitReduction);
            case "nuclearRadiationSuitReduction" -> String.valueOf(ModConfig.nuclearRadiationSuitReduction);
            case "createNuclearSuitReduction" -> String.valueOf(ModConfig.createNuclearSuitReduction);
            case "effectsMasterEnabled" -> String.valueOf(ModConfig.effectsMasterEnabled);
            case "effectLaserSkyBeam" -> String.valueOf(ModConfig.effectLaserSkyBeam);
            case "effectChargeFx" -> String.valueOf(ModConfig.effectChargeFx);
            case "effectCastFx" -> String.valueOf(ModConfig.effectCastFx);
            case "effectBreathFx" -> String.valueOf(ModConfig.effectBreathFx);
            case "effectSkillHitFx" -> String.valueOf(ModConfig.effectSkillHitFx);
            case "effectPassiveFx" -> String.valueOf(ModConfig.effectPassiveFx);
            case "effectWhiteHoleFx" -> String.valueOf(ModConfig.effectWhiteHoleFx);
            case "effectDecayFx" -> String.valueOf(ModConfig.effectDecayFx);
            case "effectProjectileFx" -> String.valueOf(ModConfig.effectProjectileFx);
            case "effectGravityFx" -> String.valueOf(ModConfig.effectGravityFx);
            case "effectReflectFx" -> String.valueOf(ModConfig.effectReflectFx);
            case "effectMiscFx" -> String.valueOf(ModConfig.effectMiscFx);
            case "serverNotificationsEnabled" -> String.valueOf(ModConfig.serverNotificationsEnabled);
            // Unknown keys return null, which the callers turn into the "unknown key" message.
            default -> null;
        };
    }

    /**
     * Parses and then clamps into [min, max]. With min 300 and max 600: "1000" gives 600, "250"
     * gives 300, "450.5" stays 450.5. Text that is not numeric throws NumberFormatException, which
     * setServerConfigValue catches.
     */
    private static double clampD(String val, double min, double max) {
        return Math.max(min, Math.min(max, Double.parseDouble(val)));
    }

    /**
     * Integer version of clampD. Integer.parseInt rejects decimals, so "3.5" throws instead of
     * being rounded, and it also throws for values outside int range.
     */
    private static int clampI(String val, int min, int max) {
        return Math.max(min, Math.min(max, Integer.parseInt(val)));
    }

    /**
     * Returns null for an unknown key, the read-back value on success, or a red error string when
     * parsing fails. All three are strings, so callers tell them apart only by null.
     */
    private static String setServerConfigValue(String key, String val) {
        try {
            switch (key) {
                // The clamp range lives in this table. Changing a default elsewhere does not widen
                // what the command accepts. An input of 250 here is stored as 300.
                case "nuclearBlastRadius" -> ModConfig.nuclearBlastRadius = clampD(val, 300, 600);
                case "nuclearBlastExplosionPower" -> ModConfig.nuclearBlastExplosionPower = clampD(val, 10, 100);
                // Boolean.parseBoolean is true only for "true", in any letter case. Any other
                // text, including "yes" or "1", stores false and never raises an error.
                case "nuclearBlastBreakBlocks" -> ModConfig.nuclearBlastBreakBlocks = Boolean.parseBoolean(val);
                case "nuclearBlastSpawnFire" -> ModConfig.nuclearBlastSpawnFire = Boolean.parseBoolean(val);
                case "nuclearBlastRadiationDamage" -> ModConfig.nuclearBlastRadiationDamage = clampD(val, 15, 100);
                case "nuclearBlastFireDamage" -> ModConfig.nuclearBlastFireDamage = clampD(val, 10, 100);
                // clampI keeps the batch size between 200 and 2000, so "50" is stored as 200.
                case "nuclearBlastBlockCleanupBatchSize" -> ModConfig.nuclearBlastBlockCleanupBatchSize = clampI(val, 200, 2000);
                case "flightEnabledNewborn" -> ModConfig.flightEnabledNewborn = Boolean.parseBoolean(val);
                case "flightSpeedNewborn" -> ModConfig.flightSpeedNewborn = clampD(val, 0.15, 1.0);
                case "growthSpeedMultiplier" -> ModConfig.growthSpeedMultiplier = clampD(val, 1.0, 10.0);
                case "manaRegenBase" -> ModConfig.manaRegenBase = clampD(val, 0.05, 1.0);
                case "whiteHoleBlockDestruction" -> ModConfig.whiteHoleBlockDestruction = Boolean.parseBoolean(val);
                case "laserBreakBlocks" -> ModConfig.laserBreakBlocks = Boolean.parseBoolean(val);
                case "skillBlockDestruction" -> ModConfig.skillBlockDestruction = Boolean.parseBoolean(val);
                case "blastPhysicsEnabled" -> ModConfig.blastPhysicsEnabled = Boolean.parseBoolean(val);
                case "radiationDamageEnabled" -> ModConfig.radiationDamageEnabled = Boolean.parseBoolean(val);
                case "radiationAffectsPlayers" -> ModConfig.radiationAffectsPlayers = Boolean.parseBoolean(val);
                case "radiationCheckInterval" -> ModConfig.radiationCheckInterval = clampI(val, 20, 200);
                case "radiationBlockScanRadius" -> ModConfig.radiationBlockScanRadius = clampI(val, 3, 10);
                case "radiationDamageRadius" -> ModConfig.radiationDamageRadius = clampD(val, 3, 10);
                case "radiationBaseBlockDamage" -> ModConfig.radiationBaseBlockDamage = clampD(val, 0.5, 10);
                case "radiationBaseItemDamage" -> ModConfig.radiationBaseItemDamage = clampD(val, 0.3, 10);
                case "radiationMaxDamagePerTick" -> ModConfig.radiationMaxDamagePerTick = clampD(val, 2, 20);
                case "radiationBaseEnv" -> ModConfig.radiationBaseEnv = clampI(val, 5, 100);
                case "quantumMaxDuration" -> ModConfig.quantumMaxDuration = clampI(val, 300, 600);
                case "quantumMaxStacks" -> ModConfig.quantumMaxStacks = clampI(val, 5, 10);
                case "highSpeedDamageEnabled" -> ModConfig.highSpeedDamageEnabled = Boolean.parseBoolean(val);
                case "highSpeedDamageThreshold" -> ModConfig.highSpeedDamageThreshold = clampD(val, 0.5, 10);
                case "highSpeedDamageMultiplier" -> ModConfig.highSpeedDamageMultiplier = clampD(val, 2, 10);
                case "highSpeedDamageRadius" -> ModConfig.highSpeedDamageRadius = clampD(val, 3, 10);
                case "highSpeedDamageInterval" -> ModConfig.highSpeedDamageInterval = clampI(val, 10, 40);
                case "nuclearBlastPhase2EffectsEnabled" -> ModConfig.nuclearBlastPhase2EffectsEnabled = Boolean.parseBoolean(val);
                case "tacticalNukePhase2EffectsEnabled" -> ModConfig.tacticalNukePhase2EffectsEnabled = Boolean.parseBoolean(val);
                case "oreVeinSize" -> ModConfig.oreVeinSize = clampI(val, 1, 64);
                case "oreVeinsPerChunk" -> ModConfig.oreVeinsPerChunk = clampI(val, 1, 32);
                // The two ore height bounds are each clamped to -64..320 on their own. Neither
                // assignment looks at the other field.
                case "oreMaxHeight" -> ModConfig.oreMaxHeight = clampI(val, -64, 320);
                case "oreMinHeight" -> ModConfig.oreMinHeight = clampI(val, -64, 320);
                case "oreAirExposureDiscard" -> ModConfig.oreAirExposureDiscard = clampD(val, 0.0, 1.0);
                case "forestDragonRadiationResistance" -> ModConfig.forestDragonRadiationResistance = clampD(val, 0.0, 1.0);
                case "seaDragonRadiationResistance" -> ModConfig.seaDragonRadiationResistance = clampD(val, 0.0, 1.0);
                case "caveDragonRadiationResistance" -> ModConfig.caveDragonRadiationResistance = clampD(val, 0.0, 1.0);
                case "mekanismPushRadiation" -> ModConfig.mekanismPushRadiation = Boolean.parseBoolean(val);
                case "mekanismPushScale" -> ModConfig.mekanismPushScale = clampD(val, 0.0, 10.0);
                case "mekanismGearProtection" -> ModConfig.mekanismGearProtection = Boolean.parseBoolean(val);
                case "mekanismSuitReduction" -> ModConfig.mekanismSuitReduction = clampD(val, 0.0, 1.0);
                case "nuclearRadiationSuitReduction" -> ModConfig.nuclearRadiationSuitReduction = clampD(val, 0.0, 1.0);
                case "createNuclearSuitReduction" -> ModConfig.createNuclearSuitReduction = clampD(val, 0.0, 1.0);
                case "effectsMasterEnabled" -> ModConfig.effectsMasterEnabled = Boolean.parseBoolean(val);
                // Besides the server field, this key also copies the new value into
                // ModConfigClient. It is the only key in the table that writes to two places.
                case "effectLaserSkyBeam" -> { ModConfig.effectLaserSkyBeam = Boolean.parseBoolean(val); ModConfigClient.effectLaserSkyBeam = ModConfig.effectLaserSkyBeam; }
                case "effectChargeFx" -> ModConfig.effectChargeFx = Boolean.parseBoolean(val);
                case "effectCastFx" -> ModConfig.effectCastFx = Boolean.parseBoolean(val);
                case "effectBreathFx" -> ModConfig.effectBreathFx = Boolean.parseBoolean(val);
                case "effectSkillHitFx" -> ModConfig.effectSkillHitFx = Boolean.parseBoolean(val);
                case "effectPassiveFx" -> ModConfig.effectPassiveFx = Boolean.parseBoolean(val);
                case "effectWhiteHoleFx" -> ModConfig.effectWhiteHoleFx = Boolean.parseBoolean(val);
                case "effectDecayFx" -> ModConfig.effectDecayFx = Boolean.parseBoolean(val);
                case "effectProjectileFx" -> ModConfig.effectProjectileFx = Boolean.parseBoolean(val);
                case "effectGravityFx" -> ModConfig.effectGravityFx = Boolean.parseBoolean(val);
                case "effectReflectFx" -> ModConfig.effectReflectFx = Boolean.parseBoolean(val);
                case "effectMiscFx" -> ModConfig.effectMiscFx = Boolean.parseBoolean(val);
                case "serverNotificationsEnabled" -> ModConfig.serverNotificationsEnabled = Boolean.parseBoolean(val);
                // A block with return is needed here because the other arms are assignment
                // expressions. It makes an unknown key leave without reading any value back.
                default -> { return null; }
            }
            // The read-back goes through the get table, so the caller sees the stored value after
            // clamping.
            return getServerConfigValue(key);
        } catch (NumberFormatException e) {
            // Reached when a numeric parse fails. Parsing happens before assignment, so the field
            // keeps its old value and only the message changes.
            return "§c" + Component.translatable("cmd.pud.text.68").getString() + val;
        }
    }

    /**
     * Player-only summary that branches on dragon status. Dragons see radiation and flight, while
     * others see radiation, their protection percentage and their total radiation enchantment
     * level.
     */
    private static int stats(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        send(ctx, "§6=== " + player.getName().getString() + Component.translatable("cmd.pud.text.69").getString());
        if (PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            send(ctx, Component.translatable("cmd.pud.text.70").getString());
            int rad = RadiationManager.getRadiationLevel(player);
            send(ctx, Component.translatable("cmd.pud.text.71").getString() + rad + " / 100");
            // FlightData.getData is called twice, once for the null check and once for the flag.
            boolean flight = FlightData.getData(player) != null && FlightData.getData(player).hasFlight;
            send(ctx, Component.translatable("cmd.pud.text.72").getString() + (flight ? Component.translatable("cmd.pud.text.73").getString() : Component.translatable("cmd.pud.text.74").getString()));
        } else {
            send(ctx, Component.translatable("cmd.pud.text.75").getString());
            int rad = RadiationManager.getRadiationLevel(player);
            send(ctx, Component.translatable("cmd.pud.text.71").getString() + rad + " / 100");
            // Protection is a fraction printed as a whole percent. For example, 0.25 prints "25%".
            float prot = PlutoniumDragonEvents.getRadiationProtection(player);
            send(ctx, Component.translatable("cmd.pud.text.76").getString() + String.format("%.0f%%", prot * 100));
            int radEnch = RadiationEnchantHelper.getTotalLevel(player);
            send(ctx, Component.translatable("cmd.pud.text.77").getString() + radEnch);
        }
        return 1;
    }

    /**
     * Moves the caller into the radiation dimension at the same block x and z, standing on the
     * topmost non-air block found there. The result is reported even if that column was solid all
     * the way up to the build limit.
     */
    private static int tpRad(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // getLevel returns null when the server has no level under that key, so the command sends
        // a translated message and stops before teleporting.
        ServerLevel targetLevel = ctx.getSource().getServer().getLevel(ModDimensions.RADIATION_LEVEL);
        if (targetLevel == null) {
            send(ctx, Component.translatable("cmd.pud.text.78").getString());
            return 1;
        }
        BlockPos pos = player.blockPosition();
        // The surface is measured in the target level, not the current one, so the drop point
        // matches the ground at the destination.
        int surfaceY = getSurfaceHeight(targetLevel, pos.getX(), pos.getZ());
        // Adding 0.5 centres the player on the block. The empty set means no coordinate or
        // rotation is relative, and the current yaw and pitch are kept.
        player.teleportTo(targetLevel, pos.getX() + 0.5, surfaceY + 0.5, pos.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.pud.teleport.success", Component.translatable("cmd.pud.text.79").getString()), false);
        return 1;
    }

    /**
     * Mirror of tpRad with the overworld as the target: the same column search and the same x and
     * z, with only the level key and the message argument changed.
     */
    private static int tpOver(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel targetLevel = ctx.getSource().getServer().getLevel(Level.OVERWORLD);
        if (targetLevel == null) {
            send(ctx, Component.translatable("cmd.pud.text.80").getString());
            return 1;
        }
        BlockPos pos = player.blockPosition();
        int surfaceY = getSurfaceHeight(targetLevel, pos.getX(), pos.getZ());
        player.teleportTo(targetLevel, pos.getX() + 0.5, surfaceY + 0.5, pos.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("command.pud.teleport.success", Component.translatable("cmd.pud.text.81").getString()), false);
        return 1;
    }

    /**
     * Scans downward from the level's top through air and returns the height one block above the
     * first non-air block found.
     */
    private static int getSurfaceHeight(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, level.getMaxY(), z);
        // isEmptyBlock is true only for air, so water, leaves or any other block stop the scan.
        while (pos.getY() > level.getMinY() && level.isEmptyBlock(pos)) {
            pos.move(Direction.DOWN);
        }
        // Example: if the top solid block in the column is at y=64, the scan stops there and 65 is
        // returned. If the whole column is air, the scan stops at minY, and the floor keeps the
        // result at minY+1.
        return Math.max(level.getMinY() + 1, pos.getY() + 1);
    }

    /**
     * Gives exactly one of the chosen item to the target player. Because the target comes from the
     * argument, this also works from the console.
     */
    private static int give(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // EntityArgument.getPlayer throws a command exception unless the selector resolves to
        // exactly one player.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "t");
        ItemInput itemInput = ItemArgument.getItem(ctx, "i");
        // The count is fixed at 1, and any components given in the argument are applied by
        // createItemStack.
        ItemStack stack = itemInput.createItemStack(1);
        String itemName = stack.getHoverName().getString(); // read before add() empties the stack
        // Inventory.add reports false when the stack could not be fully placed, and that result
        // selects the failure message.
        boolean added = target.getInventory().add(stack);
        if (added) {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("command.pud.give.success",
                            itemName, target.getName().getString()), false);
        } else {
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("command.pud.give.fail"), false);
        }
        return 1;
    }

    /**
     * Dispatches on a free-text ability name. "domain" and "plutonium_domain" reach the same
     * branch, and any other name only produces an "unknown" message that includes the name.
     */
    private static int toggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String ability = StringArgumentType.getString(ctx, "a");
        // The player is resolved after the name has been read, so a console source fails here
        // whatever ability was given.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        switch (ability) {
            case "flight" -> {
                FlightData fd = FlightData.getData(player);
                // For plutonium dragons flight is treated as protected. It can be switched on here
                // but never off, and the reply is the same whether or not anything changed.
                if (fd != null && PlutoniumDragonEvents.isPlutoniumDragon(player)) {
                    // sync runs only when the flag actually changes, so repeated calls on a dragon
                    // that already flies do nothing beyond the reply.
                    if (!fd.hasFlight) { fd.hasFlight = true; fd.sync(player); }
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("§a").append(Component.translatable("command.pud.toggle.flight.protected")), false);
                } else if (fd != null) {
                    // For non-dragons the flag is flipped, so two runs in a row restore the
                    // original state.
                    fd.hasFlight = !fd.hasFlight;
                    fd.sync(player);
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("command.pud.toggle.flight", fd.hasFlight ? "enabled" : "disabled"), false);
                } else {
                    send(ctx, Component.translatable("cmd.pud.text.82").getString());
                }
            }
            case "overload" -> {
                // Presence of the overload effect decides the action, so the same command both
                // starts and ends it.
                boolean hasEffect = player.hasEffect(ModEffects.overloadHolder());
                if (hasEffect) {
                    player.removeEffect(ModEffects.overloadHolder());
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("§a").append(Component.translatable("gui.pud.text.11")), false);
                } else {
                    // 6000 ticks is 5 minutes at 20 ticks per second, at amplifier 0. The three
                    // flags make it non-ambient with particles hidden and the icon shown.
                    player.addEffect(new MobEffectInstance(ModEffects.overloadHolder(), 6000, 0, false, false, true));
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("§a").append(Component.translatable("gui.pud.text.12")), false);
                }
            }
            // cancelPlutoniumDomain's boolean result chooses between a confirmation and a "no
            // active domain" reply. This branch never starts a domain.
            case "domain", "plutonium_domain" -> {
                if (PlutoniumDragonEvents.cancelPlutoniumDomain(player)) {
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("§a").append(Component.translatable("command.pud.toggle.domain")), false);
                } else {
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("command.pud.toggle.domain.none"), false);
                }
            }
            // The text the player typed is passed into the translation, so a typo shows up in the
            // reply.
            default -> ctx.getSource().sendSuccess(
                    () -> Component.translatable("command.pud.toggle.unknown", ability), false);
        }
        return 1;
    }

    /**
     * Shorter list than progress: only five advancements. Names come from the advancement's own
     * display title when it has one, and otherwise from the id's path.
     */
    private static int achievements(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        send(ctx, "§6=== " + player.getName().getString() + Component.translatable("cmd.pud.text.83").getString());
        Identifier[] achievements = {
                Pu_Dragon.res("mine_uranium_ore"),
                Pu_Dragon.res("get_plutonium_crystal"),
                Pu_Dragon.res("enter_radiation_world"),
                Pu_Dragon.res("radiation_protection"),
                Pu_Dragon.res("nuclear_blast")
        };
        boolean any = false;
        for (Identifier rid : achievements) {
            AdvancementHolder adv = player.level().getServer().getAdvancements().get(rid);
            if (adv != null) {
                boolean done = player.getAdvancements().getOrStartProgress(adv).isDone();
                // Using the display title means the name follows the advancement data and any
                // language files, with no parallel name array to keep aligned.
                send(ctx, (done ? "§a✔ " : "§7✘ ") + (adv.value().display().isPresent() ? adv.value().display().get().getTitle().getString() : rid.getPath()));
                any = true;
            }
        }
        // As in progress, this triggers only when none of the ids is registered, not when none is
        // completed.
        if (!any) {
            send(ctx, Component.translatable("cmd.pud.text.84").getString());
        }
        return 1;
    }

    // ========== 辐射 check（查看自己/他人）==========

    private static int radiationCheck(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Checks the caller. This check branch has no permission requirement, unlike the get, set
        // and reset branches beside it.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return showRadiationInfo(ctx, player);
    }

    private static int radiationCheckOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Any source allowed to run check can look up another player here. The selector must match
        // exactly one player.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        return showRadiationInfo(ctx, target);
    }

    /**
     * Detailed readout for one player: current radiation, protection, dragon status, enchantment
     * total, overload immunity, then the separate block, item and environment contributions.
     */
    private static int showRadiationInfo(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        send(ctx, Component.translatable("cmd.pud.text.158").getString() + player.getName().getString() + " ===");

        int rad = RadiationManager.getRadiationLevel(player);
        send(ctx, Component.translatable("cmd.pud.text.71").getString() + rad + " §7/ 100");

        float prot = PlutoniumDragonEvents.getRadiationProtection(player);
        // One decimal place is kept here, where stats rounds to a whole percent. For example,
        // 0.375 prints "37.5%".
        send(ctx, Component.translatable("cmd.pud.text.76").getString() + String.format("%.1f%%", prot * 100));

        boolean isDragon = PlutoniumDragonEvents.isPlutoniumDragon(player);
        send(ctx, Component.translatable("cmd.pud.text.159").getString() + (isDragon ? Component.translatable("cmd.pud.text.40").getString() : Component.translatable("cmd.pud.text.41").getString()));

        int radEnch = RadiationEnchantHelper.getTotalLevel(player);
        send(ctx, Component.translatable("cmd.pud.text.77").getString() + radEnch);

        boolean immune = OverloadStackManager.isOverloadImmune(player);
        send(ctx, Component.translatable("cmd.pud.text.160").getString() + (immune ? Component.translatable("cmd.pud.text.40").getString() : Component.translatable("cmd.pud.text.41").getString()));

        if (player.level() instanceof ServerLevel serverLevel) {
            // Both scan results are divided by 100 before printing, so a raw block scan of 250
            // shows as "2.50".
            double blockRad = PlutoniumDragonEvents.scanBlockRadiationForPlayer(player) / 100.0;
            double itemRad = PlutoniumDragonEvents.scanInventoryRadiationForPlayer(player) / 100.0;
            // Environmental radiation is nonzero only in the radiation dimension, where it equals
            // the configured base value. In every other dimension it shows 0.
            int envRad = player.level().dimension() == ModDimensions.RADIATION_LEVEL
                    ? ModConfig.radiationBaseEnv : 0;

            send(ctx, Component.translatable("cmd.pud.text.161").getString());
            send(ctx, Component.translatable("cmd.pud.text.162").getString() + String.format("%.2f", blockRad));
            send(ctx, Component.translatable("cmd.pud.text.163").getString() + String.format("%.2f", itemRad));
            send(ctx, Component.translatable("cmd.pud.text.164").getString() + envRad);
        }

        return 1;
    }

    // ========== 辐射 get（查看原始值）==========

    private static int radiationGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Raw readout for the caller. It prints one line with the name and the current level out
        // of 100, with no breakdown.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return showRadiationRaw(ctx, player);
    }

    private static int radiationGetOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Same as radiationGet, for the player named in the target argument.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        return showRadiationRaw(ctx, target);
    }

    /**
     * Shared by get, get-other and reset. The level is read once, before the message is built.
     */
    private static int showRadiationRaw(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        int rad = RadiationManager.getRadiationLevel(player);
        ctx.getSource().sendSuccess(
                () -> Component.literal("§a" + player.getName().getString() + Component.translatable("cmd.pud.text.165").getString() + rad + " / 100"), false);
        return 1;
    }

    // ========== 辐射 set（设置玩家辐射值）==========

    private static int radiationSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // value is already bounded to 0..100 by the argument type.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        int value = IntegerArgumentType.getInteger(ctx, "value");
        // The message that follows reads the level back through getRadiationLevel instead of
        // reusing value, so it shows whatever setRadiationLevel actually stored.
        RadiationManager.setRadiationLevel(target, value);
        ctx.getSource().sendSuccess(
                () -> Component.literal(Component.translatable("cmd.pud.text.166").getString() + target.getName().getString() + Component.translatable("cmd.pud.text.167").getString() + RadiationManager.getRadiationLevel(target) + " / 100"), false);
        return 1;
    }

    // ========== 辐射 reset（重置辐射）==========

    private static int radiationReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
        // After the reset, showRadiationRaw's line confirms the resulting level, and its return
        // value becomes this handler's result.
        RadiationManager.resetRadiation(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal(Component.translatable("cmd.pud.text.168").getString() + target.getName().getString() + Component.translatable("cmd.pud.text.169").getString()), false);
        return showRadiationRaw(ctx, target);
    }

    // ========== 辐射 info（显示辐射区块统计与配置状态）==========

    private static int radiationInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Config values are printed only when the caller stands in a server level. Otherwise a
        // single fallback line is sent.
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        if (player.level() instanceof ServerLevel serverLevel) {
            send(ctx, Component.translatable("cmd.pud.text.171").getString());
            send(ctx, Component.translatable("cmd.pud.text.172").getString() + (ModConfig.radiationDamageEnabled ? Component.translatable("cmd.pud.text.173").getString() : Component.translatable("cmd.pud.text.174").getString()));
            send(ctx, Component.translatable("cmd.pud.text.176").getString() + (ModConfig.radiationAffectsPlayers ? Component.translatable("cmd.pud.text.40").getString() : Component.translatable("cmd.pud.text.41").getString()));
            send(ctx, Component.translatable("cmd.pud.text.177").getString() + ModConfig.radiationCheckInterval + " tick");
            send(ctx, Component.translatable("cmd.pud.text.178").getString() + ModConfig.radiationBlockScanRadius);
            send(ctx, Component.translatable("cmd.pud.text.179").getString() + ModConfig.radiationBaseBlockDamage);
            send(ctx, Component.translatable("cmd.pud.text.180").getString() + ModConfig.radiationBaseItemDamage);
            send(ctx, Component.translatable("cmd.pud.text.181").getString() + ModConfig.radiationMaxDamagePerTick);
            send(ctx, Component.translatable("cmd.pud.text.182").getString() + ModConfig.radiationBaseEnv);

            // The chunk statistics come from the radiation world data of the caller's current
            // level. Running this in different dimensions gives different counts.
            RadiationWorldData data = RadiationWorldData.get(serverLevel);
            Map<Long, Integer> chunks = data.getAllChunkData();
            send(ctx, Component.translatable("cmd.pud.text.183").getString() + chunks.size());
            // Without this guard, min and max would fall back to 0 through orElse and give a
            // misleading 0 ~ 0 range for an empty map.
            if (!chunks.isEmpty()) {
                // Three separate streams walk the values for min, max and sum. For chunks holding
                // 5, 20 and 40, the output is a range of "5 ~ 40" and a total of 65.
                int minVal = chunks.values().stream().mapToInt(Integer::intValue).min().orElse(0);
                int maxVal = chunks.values().stream().mapToInt(Integer::intValue).max().orElse(0);
                int total = chunks.values().stream().mapToInt(Integer::intValue).sum();
                send(ctx, Component.translatable("cmd.pud.text.184").getString() + minVal + " ~ " + maxVal);
                send(ctx, Component.translatable("cmd.pud.text.185").getString() + total);
            }
        } else {
            send(ctx, Component.translatable("cmd.pud.text.170").getString());
        }

        return 1;
    }

    // ========== 辐射 decay_chunks（加速区块辐射衰减）==========

    private static int radiationDecayChunks(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Decays every stored chunk radiation value in the caller's current level once, by 10%,
        // and removes chunks that fall to zero.
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        if (player.level() instanceof ServerLevel serverLevel) {
            RadiationWorldData data = RadiationWorldData.get(serverLevel);
            Map<Long, Integer> chunks = data.getAllChunkData();
            // before is taken from the live map so an empty level can leave early with its own
            // message.
            int before = chunks.size();

            if (before == 0) {
                send(ctx, Component.translatable("cmd.pud.text.186").getString());
                return 1;
            }

            int removed = 0;
            int changed = 0;
            // The loop walks a HashMap copy, so removing or setting entries through data cannot
            // disturb the iteration, whether getAllChunkData returns a live map or not.
            for (Map.Entry<Long, Integer> entry : new HashMap<>(chunks).entrySet()) {
                long key = entry.getKey();
                int current = entry.getValue();
                // Multiplies by 0.9 and rounds down. For example, 50 becomes 45, 2 becomes 1 and 1
                // becomes 0. Only chunks at 1 or below are removed in a single run, and repeated
                // runs drain every chunk in the end.
                int newVal = (int) Math.floor(current * 0.9);
                // Chunks that reach zero are removed by key instead of being stored as 0, so they
                // drop out of the count radiation info shows.
                if (newVal <= 0) {
                    data.removeChunkRadiationByKey(key);
                    removed++;
                } else {
                    data.setChunkRadiationByKey(key, newVal);
                    changed++;
                }
            }

            send(ctx, Component.translatable("cmd.pud.text.187").getString() + removed + Component.translatable("cmd.pud.text.188").getString() + changed + Component.translatable("cmd.pud.text.189").getString());
        } else {
            send(ctx, Component.translatable("cmd.pud.text.170").getString());
        }

        return 1;
    }

    // ========== 辐射 config（JSON 配置管理）==========

    private static int radConfigList(CommandContext<CommandSourceStack> ctx) {
        // Shows the natural, mining and decay groups of the radiation JSON config. Some settable
        // keys, such as scan_radius_chunks, max_chunks_per_tick, mining_window_ticks and the two
        // mining radiation values, are not listed here but can still be read with a get.
        send(ctx, "§6=== " + Component.translatable("cmd.pud.radcfg.title").getString() + " ===");
        send(ctx, Component.translatable("cmd.pud.radcfg.natural").getString());
        send(ctx, "  §7generation_enabled §f= §e" + RadiationJsonConfig.generationEnabled());
        send(ctx, "  §7radiation_chunk_rarity §f= §e" + RadiationJsonConfig.radiationChunkRarity());
        send(ctx, "  §7high_radiation_rarity §f= §e" + RadiationJsonConfig.highRadiationRarity());
        send(ctx, "  §7max_overworld_radiation §f= §e" + RadiationJsonConfig.maxOverworldRadiation());
        send(ctx, "  §7scan_interval_ticks §f= §e" + RadiationJsonConfig.scanIntervalTicks());
        send(ctx, Component.translatable("cmd.pud.radcfg.mining").getString());
        send(ctx, "  §7mining_radiation_enabled §f= §e" + RadiationJsonConfig.miningRadiationEnabled());
        send(ctx, "  §7mining_threshold_big §f= §e" + RadiationJsonConfig.miningThresholdBig());
        send(ctx, "  §7mining_threshold_huge §f= §e" + RadiationJsonConfig.miningThresholdHuge());
        send(ctx, "  §7mining_big_zone_radius §f= §e" + RadiationJsonConfig.miningBigZoneRadius());
        send(ctx, "  §7mining_huge_zone_radius §f= §e" + RadiationJsonConfig.miningHugeZoneRadius());
        // Trigger chances print with two decimals in this list, while a get on the same key prints
        // the full double.
        send(ctx, "  §7mining_big_trigger_chance §f= §e" + String.format("%.2f", RadiationJsonConfig.miningBigTriggerChance()));
        send(ctx, "  §7mining_huge_trigger_chance §f= §e" + String.format("%.2f", RadiationJsonConfig.miningHugeTriggerChance()));
        send(ctx, Component.translatable("cmd.pud.radcfg.decay").getString());
        // Four decimals are used because decay rates can be small. For example, 0.05 prints
        // "0.0500".
        send(ctx, "  §7chunk_decay_rate §f= §e" + String.format("%.4f", RadiationJsonConfig.chunkDecayRate()));
        send(ctx, "  §7chunk_decay_interval §f= §e" + RadiationJsonConfig.chunkDecayInterval());
        send(ctx, Component.translatable("cmd.pud.radcfg.hint").getString());
        return 1;
    }

    /**
     * Radiation JSON counterpart of getCfg. It reuses the same "unknown key" translation, and keys
     * use snake_case names.
     */
    private static int radConfigGet(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "k");
        String val = getRadConfigValue(key);
        if (val == null) {
            send(ctx, "§c" + Component.translatable("cmd.pud.text.64").getString() + key);
            return 1;
        }
        send(ctx, "§a" + key + "§r = " + val);
        return 1;
    }

    /**
     * Sets one radiation JSON value, then writes the file and pushes the config to online players,
     * all in one step.
     */
    private static int radConfigSet(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "k");
        String val = StringArgumentType.getString(ctx, "v");
        // Values go to the RadiationJsonConfig setters without any clamping here. The echoed
        // result is read back through the getter, so it shows whatever the setter stored.
        String result = setRadConfigValue(key, val);
        if (result == null) {
            send(ctx, "§c" + Component.translatable("cmd.pud.text.67").getString() + key);
            return 1;
        }
        send(ctx, "§a" + key + Component.translatable("cmd.pud.text.65").getString() + result + Component.translatable("cmd.pud.text.66").getString());
        // The file is written before players are synced, so a client that receives the update sees
        // the same values that are on disk. Both steps also run when result is the parse-error
        // text.
        RadiationJsonConfig.saveExternal();
        RadiationJsonConfig.syncToAllPlayers();
        return 1;
    }

    /**
     * Saves and syncs the current in-memory radiation config without changing any value. It is
     * useful after edits made by other paths.
     */
    private static int radConfigSave(CommandContext<CommandSourceStack> ctx) {
        RadiationJsonConfig.saveExternal();
        RadiationJsonConfig.syncToAllPlayers();
        ctx.getSource().sendSuccess(
                () -> Component.literal("§a").append(Component.translatable("gui.pud.settings.rc_saved")), false);
        return 1;
    }

    private static int radConfigReset(CommandContext<CommandSourceStack> ctx) {
        // Defaults are restored in memory first, then saved and synced, so disk, server and
        // clients all end on the defaults.
        RadiationJsonConfig.resetToDefaults();
        RadiationJsonConfig.saveExternal();
        RadiationJsonConfig.syncToAllPlayers();
        ctx.getSource().sendSuccess(
                () -> Component.literal("§a").append(Component.translatable("cmd.pud.radcfg.reset_done")), false);
        return 1;
    }

    private static int radConfigSync(CommandContext<CommandSourceStack> ctx) {
        // Sync only: clients receive the current in-memory values, and the file on disk is left as
        // it is.
        RadiationJsonConfig.syncToAllPlayers();
        ctx.getSource().sendSuccess(
                () -> Component.literal("§a").append(Component.translatable("cmd.pud.radcfg.sync_done")), false);
        return 1;
    }

    /**
     * Read side of the radiation key table, also used to read a value back after set. Unknown keys
     * return null.
     */
    private static String getRadConfigValue(String key) {
        return switch (key) {
            case "generation_enabled" -> String.valueOf(RadiationJsonConfig.generationEnabled());
            case "radiation_chunk_rarity" -> String.valueOf(RadiationJsonConfig.radiationChunkRarity());
            case "high_radiation_rarity" -> String.valueOf(RadiationJsonConfig.highRadiationRarity());
            case "max_overworld_radiation" -> String.valueOf(RadiationJsonConfig.maxOverworldRadiation());
            case "scan_interval_ticks" -> String.valueOf(RadiationJsonConfig.scanIntervalTicks());
            // The command key scan_radius_chunks maps to the getter playerScanRadiusChunks. The
            // command names do not always match the accessor names.
            case "scan_radius_chunks" -> String.valueOf(RadiationJsonConfig.playerScanRadiusChunks());
            case "max_chunks_per_tick" -> String.valueOf(RadiationJsonConfig.maxChunksPerTick());
            case "mining_radiation_enabled" -> String.valueOf(RadiationJsonConfig.miningRadiationEnabled());
            case "mining_window_ticks" -> String.valueOf(RadiationJsonConfig.miningWindowTicks());
            case "mining_threshold_big" -> String.valueOf(RadiationJsonConfig.miningThresholdBig());
            case "mining_threshold_huge" -> String.valueOf(RadiationJsonConfig.miningThresholdHuge());
            case "mining_big_zone_radius" -> String.valueOf(RadiationJsonConfig.miningBigZoneRadius());
            case "mining_huge_zone_radius" -> String.valueOf(RadiationJsonConfig.miningHugeZoneRadius());
            case "mining_big_trigger_chance" -> String.valueOf(RadiationJsonConfig.miningBigTriggerChance());
            case "mining_huge_trigger_chance" -> String.valueOf(RadiationJsonConfig.miningHugeTriggerChance());
            case "mining_big_radiation_value" -> String.valueOf(RadiationJsonConfig.miningBigRadiationValue());
            case "mining_huge_radiation_value" -> String.valueOf(RadiationJsonConfig.miningHugeRadiationValue());
            case "chunk_decay_rate" -> String.valueOf(RadiationJsonConfig.chunkDecayRate());
            case "chunk_decay_interval" -> String.valueOf(RadiationJsonConfig.chunkDecayInterval());
            default -> null;
        };
    }

    /**
     * Same return convention as setServerConfigValue: null for an unknown key, the read-back value
     * on success, red error text when a number fails to parse.
     */
    private static String setRadConfigValue(String key, String val) {
        try {
            switch (key) {
                // Boolean keys never fail. Any text other than "true", in any case, turns the
                // option off.
                case "generation_enabled" -> RadiationJsonConfig.setGenerationEnabled(Boolean.parseBoolean(val));
                case "radiation_chunk_rarity" -> RadiationJsonConfig.setRadiationChunkRarity(Integer.parseInt(val));
                case "high_radiation_rarity" -> RadiationJsonConfig.setHighRadiationRarity(Integer.parseInt(val));
                case "max_overworld_radiation" -> RadiationJsonConfig.setMaxOverworldRadiation(Integer.parseInt(val));
                case "scan_interval_ticks" -> RadiationJsonConfig.setScanIntervalTicks(Integer.parseInt(val));
                case "scan_radius_chunks" -> RadiationJsonConfig.setPlayerScanRadiusChunks(Integer.parseInt(val));
                case "max_chunks_per_tick" -> RadiationJsonConfig.setMaxChunksPerTick(Integer.parseInt(val));
                case "mining_radiation_enabled" -> RadiationJsonConfig.setMiningRadiationEnabled(Boolean.parseBoolean(val));
                case "mining_window_ticks" -> RadiationJsonConfig.setMiningWindowTicks(Integer.parseInt(val));
                case "mining_threshold_big" -> RadiationJsonConfig.setMiningThresholdBig(Integer.parseInt(val));
                case "mining_threshold_huge" -> RadiationJsonConfig.setMiningThresholdHuge(Integer.parseInt(val));
                case "mining_big_zone_radius" -> RadiationJsonConfig.setMiningBigZoneRadius(Integer.parseInt(val));
                case "mining_huge_zone_radius" -> RadiationJsonConfig.setMiningHugeZoneRadius(Integer.parseInt(val));
                case "mining_big_trigger_chance" -> RadiationJsonConfig.setMiningBigTriggerChance(Double.parseDouble(val));
                case "mining_huge_trigger_chance" -> RadiationJsonConfig.setMiningHugeTriggerChance(Double.parseDouble(val));
                case "mining_big_radiation_value" -> RadiationJsonConfig.setMiningBigRadiationValue(Integer.parseInt(val));
                case "mining_huge_radiation_value" -> RadiationJsonConfig.setMiningHugeRadiationValue(Integer.parseInt(val));
                case "chunk_decay_rate" -> RadiationJsonConfig.setChunkDecayRate(Double.parseDouble(val));
                case "chunk_decay_interval" -> RadiationJsonConfig.setChunkDecayInterval(Integer.parseInt(val));
                default -> { return null; }
            }
            // Reads back through the getter so the echo shows the stored value, not the text that
            // was typed.
            return getRadConfigValue(key);
        } catch (NumberFormatException e) {
            // The parse throws before the setter runs, so the stored value is unchanged when this
            // message is returned.
            return "§c" + Component.translatable("cmd.pud.text.68").getString() + val;
        }
    }

    /**
     * Sends a translatable line with the given arguments, so each receiving client renders the key
     * in its own language. Zero arguments is allowed.
     */
    private static void sendT(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        ctx.getSource().sendSuccess(() -> Component.translatable(key, args), false);
    }

    /**
     * Sends an already-built string as a literal. Section-sign colour codes inside it take effect,
     * and any translated parts were resolved on the server before the call.
     */
    private static void send(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
    }
}
