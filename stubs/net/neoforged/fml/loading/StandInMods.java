// Stand-in for the other mods a pack may hold beside this one (-Dpud.mods=createnuclear,mekanism,nuclear_radiation,ftbchunks,ftbteams): each named mod is in ModList and registers, as plain entries, the items, blocks, mob effects and damage types this mod's compat code names for it; FTB's claims and teams are set by the plain commands /ftbchunks claim|unclaim and /ftbteams join NAME [players]|leave [players].
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;

final class StandInMods {
    private StandInMods() {}

    private static final String[] COLORS = {"black", "blue", "brown", "cyan", "gray", "green", "light_blue", "light_gray", "lime", "magenta",
            "orange", "pink", "purple", "red", "white", "yellow"};

    /** Per mod: the items, blocks (each with its block item), mob effects and damage types the compat code names. */
    private record Content(List<String> items, List<String> blocks, List<String> effects, List<String> damageTypes) {}

    private static final Map<String, Content> CONTENT = Map.of(
            "createnuclear", new Content(createNuclearItems(), List.of("uranium_ore", "deepslate_uranium_ore"), List.of("radiation"), List.of()),
            "mekanism", new Content(List.of("raw_uranium", "yellow_cake_uranium", "ingot_uranium", "dust_uranium", "dirty_dust_uranium", "clump_uranium",
                    "shard_uranium", "crystal_uranium", "nugget_uranium", "pellet_plutonium", "pellet_polonium", "reprocessed_fissile_fragment",
                    "hazmat_mask", "hazmat_gown", "hazmat_pants", "hazmat_boots", "mekasuit_helmet", "mekasuit_bodyarmor", "mekasuit_pants", "mekasuit_boots"),
                    List.of("uranium_ore", "deepslate_uranium_ore", "block_uranium", "block_raw_uranium", "radioactive_waste_barrel"), List.of(), List.of("radiation")),
            "nuclear_radiation", new Content(List.of("fallout_dust", "uranium_ingot", "hazmat_helmet", "hazmat_chestplate", "hazmat_leggings", "hazmat_boots"),
                    List.of("fallout_dust_block"), List.of("radiation_protection", "iodine_protection", "lung_pollution"), List.of("radiation", "lung_cancer")),
            "ftbchunks", new Content(List.of(), List.of(), List.of(), List.of()),
            "ftbteams", new Content(List.of(), List.of(), List.of(), List.of()));

    private static List<String> createNuclearItems() {
        List<String> items = new ArrayList<>(List.of("raw_uranium", "uranium_powder", "yellowcake", "enriched_yellowcake", "uranium_rod", "anti_radiation_boots"));
        for (String color : COLORS) for (String part : List.of("helmet", "chestplate", "leggings")) items.add(color + "_anti_radiation_" + part);
        return items;
    }

    /** The mods that -Dpud.mods names (comma list). */
    static List<String> named() {
        List<String> mods = new ArrayList<>();
        for (String id : System.getProperty("pud.mods", "").split(",")) {
            if (id.isBlank()) continue;
            if (!CONTENT.containsKey(id.strip())) throw new IllegalArgumentException("pud.mods: no stand-in for mod '" + id.strip() + "'; known: " + CONTENT.keySet());
            mods.add(id.strip());
        }
        return mods;
    }

    /** As NeoForge lists the mods it found: each named mod is loaded. */
    static void list() { for (String id : named()) ModList.get().add(id, null); }

    /** As each named mod's registration and data pack do: its entries in the game's registries and in the data's damage types. */
    static void register(Registry<DamageType> damageTypes) {
        for (String mod : named()) {
            Content c = CONTENT.get(mod);
            for (String path : c.blocks()) {
                Identifier id = Identifier.fromNamespaceAndPath(mod, path);
                Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of().strength(3)));
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
            }
            for (String path : c.items()) {
                Identifier id = Identifier.fromNamespaceAndPath(mod, path);
                // Each item is a plain Item, so the hazmat, MekaSuit and anti-radiation armour
                // pieces here are not armour as in the real mods and give no armour points when
                // worn.
                Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
            }
            for (String path : c.effects())
                Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.fromNamespaceAndPath(mod, path), new MobEffect(MobEffectCategory.HARMFUL, 0) {});
            for (String path : c.damageTypes()) Registry.register(damageTypes, Identifier.fromNamespaceAndPath(mod, path), new DamageType(mod + "." + path, 0.1F));
        }
    }

    /** FTB Chunks' claim of the chunk one stands in, for one's team; FTB Teams' joining (a new name makes the team) and leaving. */
    static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        List<String> mods = named();
        if (mods.contains("ftbchunks")) d.register(Commands.literal("ftbchunks")
                .then(Commands.literal("claim").executes(c -> claim(c, true)))
                .then(Commands.literal("unclaim").executes(c -> claim(c, false))));
        if (mods.contains("ftbteams")) d.register(Commands.literal("ftbteams")
                .then(Commands.literal("join").then(Commands.argument("name", StringArgumentType.word()).executes(c -> team(c, false, true))
                        .then(Commands.argument("players", new VanillaCommands.Targets()).executes(c -> team(c, true, true)))))
                .then(Commands.literal("leave").executes(c -> team(c, false, false))
                        .then(Commands.argument("players", new VanillaCommands.Targets()).executes(c -> team(c, true, false)))));
    }

    private static int claim(CommandContext<CommandSourceStack> c, boolean claim) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ChunkPos pos = new ChunkPos(p.blockPosition().getX() >> 4, p.blockPosition().getZ() >> 4);
        var manager = FTBChunksAPI.api().getManager();
        if (claim) {
            Team team = FTBTeamsAPI.api().getManager().getTeamForPlayer(p).orElseThrow(() -> error("You are in no team"));
            if (!manager.claim(p.level().dimension(), pos, team.getId())) throw error("Chunk " + pos.x() + ", " + pos.z() + " is already claimed");
        } else if (!manager.unclaim(p.level().dimension(), pos)) throw error("Chunk " + pos.x() + ", " + pos.z() + " is not claimed");
        c.getSource().sendSuccess(() -> Component.literal((claim ? "Claimed" : "Unclaimed") + " chunk " + pos.x() + ", " + pos.z()), true);
        return 1;
    }

    private static int team(CommandContext<CommandSourceStack> c, boolean named, boolean join) throws CommandSyntaxException {
        List<Entity> targets = named ? c.getArgument("players", VanillaCommands.Selector.class).resolve(c.getSource()) : List.of(c.getSource().getPlayerOrException());
        String name = join ? StringArgumentType.getString(c, "name") : null;
        for (Entity e : targets) {
            if (!(e instanceof ServerPlayer p)) continue;
            if (join) FTBTeamsAPI.api().getManager().join(name, p);
            else FTBTeamsAPI.api().getManager().leave(p);
            c.getSource().sendSuccess(() -> Component.literal(p.getScoreboardName() + (join ? " joined team " + name : " left their team")), true);
        }
        return targets.size();
    }

    private static CommandSyntaxException error(String message) { return new CommandSyntaxException(new LiteralMessage(message)); }
}
