/*
 * Builds the mod's "pud" command tree when NeoForge posts the command-registration event. Five
 * separate dispatcher.register calls each attach one branch under the same "pud" literal, and
 * Brigadier merges them into a single root node. The branches print version and update info,
 * change per-subsystem log levels, force an update check, push or save the server config, and show
 * the caller's radiation value. The log, update and config branches require permission level 2,
 * while version and check radiation are open to anyone. State-changing actions pass true as the
 * second sendSuccess argument so the message is also relayed to operators and the server log;
 * read-only output passes false.
 */
package by.TeldeNex.pud.command;

import by.TeldeNex.pud.PuLogger;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.ServerUpdateChecker;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.network.ConfigSyncPayload;
import by.TeldeNex.pud.radiation.RadiationManager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Marker;

@EventBusSubscriber(modid = "pu_dragon")
public class ModCommandsEnhanced {

    /**
     * Runs whenever the event is posted and adds every branch to the dispatcher it carries;
     * nothing is cached between calls.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Each register call below uses this dispatcher, and repeating Commands.literal("pud")
        // extends the one existing node instead of replacing it.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // ✅ Версия
        dispatcher.register(
                Commands.literal("pud")
                        .then(Commands.literal("version")
                                .executes(context -> {
                                    CommandSourceStack src = context.getSource();
                                    src.sendSuccess(() -> Component.literal("§6").append(Component.translatable("gui.pud.text.13")), false);
                                    // getString() resolves the translation on the side running the
                                    // command, and the text is then sent as a literal. The client
                                    // therefore shows it as already resolved and does not
                                    // translate it again.
                                    src.sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.190").getString() + Pu_Dragon.getVersion()), false);
                                    src.sendSuccess(() -> Component.literal("§7").append(Component.translatable("gui.pud.text.14")), false);
                                    src.sendSuccess(() -> Component.literal("§7").append(Component.translatable("gui.pud.text.15")), false);

                                    // The server-side update status line is added only when the
                                    // source has a server attached.
                                    if (context.getSource().getServer() != null) {
                                        // Read into a local before the lambda because sendSuccess
                                        // takes a supplier, which needs an effectively final
                                        // value.
                                        String srvStatus = ServerUpdateChecker.getStatusText();
                                        src.sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.191").getString() + srvStatus), false);
                                    }
                                    // Returning 1 tells Brigadier the command succeeded once; the
                                    // same convention is used by every other branch.
                                    return 1;
                                }))
        );

        // ✅ Логи
        dispatcher.register(
                Commands.literal("pud")
                        .then(Commands.literal("log")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("list")
                                        .executes(context -> {
                                            context.getSource().sendSuccess(() -> Component.literal("§6").append(Component.translatable("gui.pud.text.16")), false);
                                            // The level summary is built entirely by PuLogger and
                                            // sent as plain literal text.
                                            context.getSource().sendSuccess(() -> Component.literal(PuLogger.getAllLevels()), false);
                                            return 1;
                                        })
                                )
                                .then(Commands.literal("set")
                                        .then(Commands.argument("subsystem", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // These names only feed tab completion.
                                                    // StringArgumentType.word() still accepts any word,
                                                    // so the switch at 77 must list the same names, and
                                                    // anything else falls to its default. Adding a
                                                    // subsystem means updating both places.
                                                    String[] subs = {"CORE", "CONFIG", "NETWORK", "FLIGHT", "OVERLOAD",
                                                            "RADIATION", "SKILL", "EFFECT", "COMMAND", "UPDATE", "COMBAT", "CLIENT"};
                                                    for (String sub : subs) builder.suggest(sub);
                                                    return builder.buildFuture();
                                                })
                                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 4))
                                                        .executes(context -> {
                                                            // Upper-casing lets lower-case input match, so
                                                            // "flight" becomes "FLIGHT" and selects
                                                            // PuLogger.FLIGHT.
                                                            String sub = StringArgumentType.getString(context, "subsystem").toUpperCase();
                                                            // IntegerArgumentType.integer(0, 4) makes Brigadier
                                                            // reject values outside 0..4 before this lambda
                                                            // runs, so level is always in that range when it
                                                            // indexes LEVEL_NAMES at 104.
                                                            int level = IntegerArgumentType.getInteger(context, "level");

                                                            // ✅ Маппинг строки в Marker
                                                            Marker marker = switch (sub) {
                                                                case "CORE"      -> PuLogger.CORE;
                                                                case "CONFIG"    -> PuLogger.CONFIG;
                                                                case "NETWORK"   -> PuLogger.NETWORK;
                                                                case "FLIGHT"    -> PuLogger.FLIGHT;
                                                                case "OVERLOAD"  -> PuLogger.OVERLOAD;
                                                                case "RADIATION" -> PuLogger.RADIATION;
                                                                case "SKILL"     -> PuLogger.SKILL;
                                                                case "EFFECT"    -> PuLogger.EFFECT;
                                                                case "COMMAND"   -> PuLogger.COMMAND;
                                                                case "UPDATE"    -> PuLogger.UPDATE;
                                                                case "COMBAT"    -> PuLogger.COMBAT;
                                                                case "CLIENT"    -> PuLogger.CLIENT;
                                                                default -> null; // Обработка ошибки ниже
                                                            };

                                                            // An unknown name is echoed back with its text and
                                                            // returns 0, so Brigadier counts no success. The
                                                            // reply is still sent through sendSuccess and goes
                                                            // only to the caller.
                                                            if (marker == null) {
                                                                context.getSource().sendSuccess(
                                                                        () -> Component.literal(Component.translatable("cmd.pud.text.192").getString() + sub),
                                                                        false
                                                                );
                                                                return 0;
                                                            }

                                                            // The level change is made before the confirmation,
                                                            // so the broadcast message reflects a level that is
                                                            // already in effect.
                                                            PuLogger.setLevel(marker, level);

                                                            // Passing true sends the confirmation to other
                                                            // operators and the log as well. It reads as the
                                                            // subsystem name, a translated separator, then the
                                                            // name of the level taken from LEVEL_NAMES.
                                                            context.getSource().sendSuccess(
                                                                    () -> Component.literal("§a" + sub + Component.translatable("cmd.pud.text.193").getString() + PuLogger.LEVEL_NAMES[level]),
                                                                    true
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.literal("reset")
                                        .executes(context -> {
                                            // Restores every subsystem's level through PuLogger,
                                            // then announces it to operators.
                                            PuLogger.resetAllLevels();
                                            context.getSource().sendSuccess(() -> Component.literal("§a").append(Component.translatable("gui.pud.text.17")), true);
                                            return 1;
                                        })
                                )
                        )
        );

        // ✅ Обновления
        dispatcher.register(
                Commands.literal("pud")
                        .then(Commands.literal("update")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("check")
                                        .executes(context -> {
                                            // When the source has no server, no check is started
                                            // and no message is sent, yet the command still
                                            // returns 1.
                                            if (context.getSource().getServer() != null) {
                                                // forceCheck receives the running server; the result
                                                // is read later through getStatusText and
                                                // getLatestVersion rather than returned here.
                                                ServerUpdateChecker.forceCheck(context.getSource().getServer());
                                                context.getSource().sendSuccess(() -> Component.literal("§e").append(Component.translatable("gui.pud.text.18")), true);
                                            }
                                            return 1;
                                        })
                                )
                                .then(Commands.literal("status")
                                        .executes(context -> {
                                            // Both values are read once, up front, so every line
                                            // below reports the same snapshot even if a check
                                            // finishes meanwhile.
                                            String status = ServerUpdateChecker.getStatusText();
                                            String latest = ServerUpdateChecker.getLatestVersion();
                                            context.getSource().sendSuccess(() -> Component.literal("§6").append(Component.translatable("gui.pud.text.19")), false);
                                            context.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.194").getString() + Pu_Dragon.getVersion()), false);
                                            // An empty latest version shows the placeholder text
                                            // from cmd.pud.text.196; otherwise it is prefixed with
                                            // "v", so "1.2.0" prints as "v1.2.0". A null from
                                            // getLatestVersion would throw here.
                                            context.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.195").getString() + (latest.isEmpty() ? Component.translatable("cmd.pud.text.196").getString() : "v" + latest)), false);
                                            context.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.197").getString() + status), false);
                                            // Unlike the lines above, this sends the translatable
                                            // component itself, so the client resolves it in its
                                            // own language.
                                            context.getSource().sendSuccess(() -> Component.translatable("gui.pud.text.20"), false);
                                            return 1;
                                        })
                                )
                        )
        );

        // ✅ Конфиг
        dispatcher.register(
                Commands.literal("pud")
                        .then(Commands.literal("config")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("sync")
                                        .executes(context -> {
                                            // A failure while building or sending the payload is
                                            // caught and reported in red to the caller and
                                            // operators. The exception is logged under the CONFIG
                                            // marker, and the command still returns 1.
                                            try {
                                                // The payload is built from the current config
                                                // values at the moment the command runs.
                                                ConfigSyncPayload payload = ConfigSyncPayload.fromCurrent();
                                                // Sends the payload to every player connected at
                                                // that moment; players who join later are not
                                                // covered by this call.
                                                PacketDistributor.sendToAllPlayers(payload);
                                                context.getSource().sendSuccess(() -> Component.literal("§a").append(Component.translatable("gui.pud.text.21")), true);
                                            } catch (Exception ex) {
                                                context.getSource().sendSuccess(() -> Component.literal("§c").append(Component.translatable("gui.pud.text.22")), true);
                                                PuLogger.error(PuLogger.CONFIG, Component.translatable("cmd.pud.text.198").getString(), ex);
                                            }
                                            return 1;
                                        })
                                )
                                .then(Commands.literal("save")
                                        .executes(context -> {
                                            // Any exception from saving is handled the same way as
                                            // in sync: a red message, a CONFIG log entry with the
                                            // exception, and a return of 1.
                                            try {
                                                // Saves the server config through ModConfig; this
                                                // branch sends nothing to clients.
                                                ModConfig.saveServerConfig();
                                                context.getSource().sendSuccess(() -> Component.literal("§a").append(Component.translatable("gui.pud.text.23")), true);
                                            } catch (Exception ex) {
                                                context.getSource().sendSuccess(() -> Component.literal("§c").append(Component.translatable("gui.pud.text.24")), true);
                                                PuLogger.error(PuLogger.CONFIG, Component.translatable("cmd.pud.text.199").getString(), ex);
                                            }
                                            return 1;
                                        })
                                )
                        )
        );

        // ✅ Радиация
        dispatcher.register(
                Commands.literal("pud")
                        .then(Commands.literal("check")
                                .then(Commands.literal("radiation")
                                        .executes(context -> {
                                            // getPlayer() is null when the command comes from the
                                            // console or a command block. In that case nothing is
                                            // printed and the command still returns 1.
                                            if (context.getSource().getPlayer() != null) {
                                                // The level is read for the calling player only and
                                                // printed next to a fixed "/ 100" suffix.
                                                int rad = RadiationManager.getRadiationLevel(context.getSource().getPlayer());
                                                context.getSource().sendSuccess(() -> Component.literal(Component.translatable("cmd.pud.text.200").getString() + rad + " / 100"), false);
                                            }
                                            return 1;
                                        })
                                )
                        )
        );
    }
}
