// Stand-in for the few vanilla commands the tries need, in their plainest form: effect give/clear, tag add/remove/list, summon, setblock, loot give, item replace entity, damage, and the queries data get entity, attribute get, execute if block/entity (operator level 2).
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

final class VanillaCommands {
    private VanillaCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> d, CommandBuildContext context) {
        // Unlike vanilla, effect give takes no infinite duration or hideParticles argument, and
        // effect clear needs targets where vanilla defaults to the source.
        d.register(Commands.literal("effect").requires(Commands.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("targets", new Targets()).then(Commands.argument("effect", new Id())
                        .executes(c -> give(c, 30, 0))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                                .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"))))))))
                .then(Commands.literal("clear").then(Commands.argument("targets", new Targets()).executes(c -> clear(c, false))
                        .then(Commands.argument("effect", new Id()).executes(c -> clear(c, true))))));
        d.register(Commands.literal("tag").requires(Commands.hasPermission(2)).then(Commands.argument("targets", new Targets())
                .then(Commands.literal("add").then(Commands.argument("name", StringArgumentType.word()).executes(c -> tag(c, true))))
                .then(Commands.literal("remove").then(Commands.argument("name", StringArgumentType.word()).executes(c -> tag(c, false))))
                .then(Commands.literal("list").executes(VanillaCommands::tagList))));
        d.register(Commands.literal("summon").requires(Commands.hasPermission(2)).then(Commands.argument("entity", new Id()).executes(c -> summon(c, false))
                .then(Commands.argument("x", new CoordType()).then(Commands.argument("y", new CoordType()).then(Commands.argument("z", new CoordType())
                        .executes(c -> summon(c, true)))))));
        d.register(Commands.literal("setblock").requires(Commands.hasPermission(2))
                .then(Commands.argument("x", new CoordType()).then(Commands.argument("y", new CoordType()).then(Commands.argument("z", new CoordType())
                        .then(Commands.argument("block", new Id()).executes(VanillaCommands::setblock))))));
        d.register(Commands.literal("loot").requires(Commands.hasPermission(2)).then(Commands.literal("give").then(Commands.argument("targets", new Targets())
                .then(Commands.literal("loot").then(Commands.argument("table", new Id()).executes(VanillaCommands::lootGive))))));
        d.register(Commands.literal("item").requires(Commands.hasPermission(2)).then(Commands.literal("replace").then(Commands.literal("entity")
                .then(Commands.argument("targets", new Targets()).then(Commands.argument("slot", StringArgumentType.word())
                        .then(Commands.literal("with").then(Commands.argument("item", ItemArgument.item(context)).executes(VanillaCommands::itemReplace))))))));
        d.register(Commands.literal("damage").requires(Commands.hasPermission(2)).then(Commands.argument("target", new Targets())
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000000)).then(Commands.argument("type", new Id()).executes(VanillaCommands::damage)))));
        registerQueries(d);
    }

    private static int give(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        Identifier id = c.getArgument("effect", Identifier.class);
        Holder<MobEffect> effect = lookup(BuiltInRegistries.MOB_EFFECT, id, "minecraft:mob_effect");
        List<Entity> targets = c.getArgument("targets", Selector.class).resolve(c.getSource());
        int n = 0;
        for (Entity e : targets)
            if (e instanceof LivingEntity living && living.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier), c.getSource().getEntity())) n++;
        if (n == 0) throw error("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        reply(c, "Applied effect " + id + " to " + who(targets, n));
        return n;
    }

    private static int clear(CommandContext<CommandSourceStack> c, boolean one) throws CommandSyntaxException {
        List<Entity> targets = c.getArgument("targets", Selector.class).resolve(c.getSource());
        Identifier id = one ? c.getArgument("effect", Identifier.class) : null;
        Holder<MobEffect> effect = one ? lookup(BuiltInRegistries.MOB_EFFECT, id, "minecraft:mob_effect") : null;
        int n = 0;
        for (Entity e : targets)
            if (e instanceof LivingEntity living && (one ? living.removeEffect(effect) : living.removeAllEffects())) n++;
        if (n == 0) throw error(one ? "Target doesn't have the requested effect" : "Target has no effects to remove");
        reply(c, one ? "Removed effect " + id + " from " + who(targets, n) : "Removed every effect from " + who(targets, n));
        return n;
    }

    private static int tag(CommandContext<CommandSourceStack> c, boolean add) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        List<Entity> targets = c.getArgument("targets", Selector.class).resolve(c.getSource());
        int n = 0;
        for (Entity e : targets) if (add ? e.addTag(name) : e.removeTag(name)) n++;
        if (n == 0) throw error(add ? "Nothing changed. The entities already have that tag or have too many tags" : "Nothing changed. The entities do not have that tag");
        reply(c, (add ? "Added tag '" + name + "' to " : "Removed tag '" + name + "' from ") + who(targets, n));
        return n;
    }

    /**
     * Replies once per target and returns 1, where vanilla sends one reply for all targets and
     * returns the number of distinct tags.
     */
    private static int tagList(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        for (Entity e : c.getArgument("targets", Selector.class).resolve(c.getSource())) {
            List<String> tags = new ArrayList<>(e.entityTags());
            tags.sort(null);
            reply(c, tags.isEmpty() ? name(e) + " has no tags" : name(e) + " has " + tags.size() + " tags: " + String.join(", ", tags));
        }
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> c, boolean at) throws CommandSyntaxException {
        Identifier id = c.getArgument("entity", Identifier.class);
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, id, "minecraft:entity_type").value();
        ServerLevel level = c.getSource().getLevel();
        Vec3 src = c.getSource().getPosition();
        // Unlike vanilla, which reads an optional NBT argument and runs finalizeSpawn on a mob
        // summoned without one, the entity here gets no spawn-time setup.
        Entity e = type.create(level, EntitySpawnReason.COMMAND);
        if (e == null) throw error("Unable to summon entity");
        // Whole numbers are not centred as in vanilla: summon zombie 10 64 10 puts it at x 10.0, z
        // 10.0 here but at 10.5, 10.5 in vanilla.
        e.setPos(at ? c.getArgument("x", Coord.class).at(src.x) : src.x, at ? c.getArgument("y", Coord.class).at(src.y) : src.y,
                at ? c.getArgument("z", Coord.class).at(src.z) : src.z);
        if (!level.addFreshEntity(e)) throw error("Unable to summon entity due to duplicate UUIDs");
        reply(c, "Summoned new " + name(e));
        return 1;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = c.getArgument("block", Identifier.class);
        Block block = lookup(BuiltInRegistries.BLOCK, id, "minecraft:block").value();
        BlockPos pos = blockPos(c);
        ServerLevel level = c.getSource().getLevel();
        // Only build height is checked, where vanilla also refuses an unloaded position and takes
        // block states, NBT and a destroy, keep or replace mode.
        if (level.isOutsideBuildHeight(pos.getY())) throw error("That position is out of this world!");
        if (level.getBlockState(pos).is(block) || !level.setBlock(pos, block.defaultBlockState(), 3)) throw error("Could not set the block");
        reply(c, "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        return 1;
    }

    /** Rolls the table once for each player target and gives them the items (what does not fit is dropped at their feet). */
    private static int lootGive(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = c.getArgument("table", Identifier.class);
        LootTable table = new LootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
        int n = 0;
        for (Entity e : c.getArgument("targets", Selector.class).resolve(c.getSource())) {
            if (!(e instanceof ServerPlayer p)) continue;
            List<String> got = new ArrayList<>();
            // Each player gets a roll of their own, while vanilla rolls the table once and gives
            // every target a copy of the same drops.
            for (ItemStack stack : table.getRandomItems(p.level(), p.getRandom())) {
                got.add(describe(stack));
                if (!p.getInventory().add(stack)) p.level().addFreshEntity(new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), stack));
                n++;
            }
            reply(c, "Gave " + name(p) + " from " + id + ": " + (got.isEmpty() ? "nothing" : String.join(", ", got)));
        }
        return n;
    }

    /** Puts one of the item (with the enchantments it names) in an equipment slot (armor.head, armor.chest, armor.legs, armor.feet, weapon.mainhand, weapon.offhand) of each target. */
    private static int itemReplace(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ItemStack stack = ItemArgument.getItem(c, "item").createItemStack(1);
        // Only these six slot names exist and the count is always 1, while vanilla knows more
        // slots, such as container.N, and takes an optional count.
        EquipmentSlot slot = Map.of("armor.head", EquipmentSlot.HEAD, "armor.chest", EquipmentSlot.CHEST, "armor.legs", EquipmentSlot.LEGS, "armor.feet", EquipmentSlot.FEET,
                "weapon.mainhand", EquipmentSlot.MAINHAND, "weapon.offhand", EquipmentSlot.OFFHAND).get(StringArgumentType.getString(c, "slot"));
        if (slot == null) throw error("Unknown slot '" + StringArgumentType.getString(c, "slot") + "'");
        List<Entity> targets = c.getArgument("targets", Selector.class).resolve(c.getSource());
        int n = 0;
        for (Entity e : targets) if (e instanceof LivingEntity l) { l.setItemSlot(slot, stack.copy()); n++; }
        if (n == 0) throw error("Targets cannot hold an item in slot " + StringArgumentType.getString(c, "slot"));
        reply(c, "Replaced a slot on " + who(targets, n) + " with " + describe(stack));
        return n;
    }

    /** Hurts the one target by the amount, with a damage source of the type (no attacker): a type of the data, or minecraft:magic or generic. */
    private static int damage(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = c.getArgument("type", Identifier.class);
        DamageSources sources = c.getSource().getLevel().damageSources();
        // The type is required and the amount whole here; vanilla takes a decimal amount, defaults
        // the type to generic and has at and by options.
        DamageSource source = id.equals(Identifier.withDefaultNamespace("magic")) ? sources.magic() : id.equals(Identifier.withDefaultNamespace("generic")) ? sources.generic()
                : new DamageSource(lookup(c.getSource().getServer().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE), id, "minecraft:damage_type"));
        List<Entity> targets = c.getArgument("target", Selector.class).resolve(c.getSource());
        if (targets.size() != 1) throw error("Only one entity is allowed, but the provided selector allows more than one");
        if (!targets.get(0).hurtServer(c.getSource().getLevel(), source, IntegerArgumentType.getInteger(c, "amount"))) throw error("Unable to damage the target");
        reply(c, "Applied " + IntegerArgumentType.getInteger(c, "amount") + " damage to " + name(targets.get(0)));
        return 1;
    }

    /** "2 Enchanted Book [pu_dragon:combat_suite 3]": count, name and enchantments. */
    static String describe(ItemStack stack) {
        List<String> ench = new ArrayList<>();
        stack.getOrDefault(EnchantmentHelper.getComponentType(stack), ItemEnchantments.EMPTY).entrySet().forEach(en -> ench.add(en.getKey().unwrapKey().map(k -> k.identifier().toString()).orElse("?") + " " + en.getValue()));
        return stack.getCount() + " " + stack.getHoverName().getString() + (ench.isEmpty() ? "" : " " + ench);
    }

    private static <T> Holder.Reference<T> lookup(Registry<T> registry, Identifier id, String registryName) throws CommandSyntaxException {
        return registry.get(id).orElseThrow(() -> error("Can't find element '" + id + "' of type '" + registryName + "'"));
    }

    private static String who(List<Entity> targets, int n) { return targets.size() == 1 ? name(targets.get(0)) : n + " targets"; }

    private static String name(Entity e) { return e instanceof Player || e.hasCustomName() ? e.getName().getString() : e.getType().toString(); }

    private static void reply(CommandContext<CommandSourceStack> c, String text) { c.getSource().sendSuccess(() -> Component.literal(text), true); }

    private static CommandSyntaxException error(String message) { return new CommandSyntaxException(new LiteralMessage(message)); }

    /** An id such as minecraft:zombie or zombie (the default namespace is minecraft). */
    static final class Id implements ArgumentType<Identifier> {
        @Override
        public Identifier parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            while (r.canRead() && (StringReader.isAllowedInUnquotedString(r.peek()) || r.peek() == ':' || r.peek() == '/')) r.skip();
            String s = r.getString().substring(start, r.getCursor());
            Identifier id = s.isEmpty() ? null : Identifier.tryParse(s);
            if (id == null) {
                r.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Invalid ID"), r.getString(), start);
            }
            return id;
        }
    }

    /** A coordinate: a number, or ~ / ~n relative to the source. */
    record Coord(boolean relative, double value) {
        double at(double origin) { return relative ? origin + value : value; }
    }

    /** The block the coordinates name; relative ones count from the block the origin is in. */
    static BlockPos blockPos(Coord x, Coord y, Coord z, Vec3 origin) {
        BlockPos o = BlockPos.containing(origin);
        // Relative values count from the origin's block, not its exact position as vanilla does:
        // with the source at x 10.7, ~0.5 gives block 10 here but 11 in vanilla, from 11.2; local
        // ^ coordinates are not parsed.
        return BlockPos.containing(x.at(o.getX()), y.at(o.getY()), z.at(o.getZ()));
    }

    /** The block of a command's x y z arguments, from the source's position. */
    private static BlockPos blockPos(CommandContext<CommandSourceStack> c) {
        return blockPos(c.getArgument("x", Coord.class), c.getArgument("y", Coord.class), c.getArgument("z", Coord.class), c.getSource().getPosition());
    }

    /** Parses a Coord. */
    static final class CoordType implements ArgumentType<Coord> {
        @Override
        public Coord parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            boolean rel = r.canRead() && r.peek() == '~';
            if (rel) r.skip();
            int numStart = r.getCursor();
            while (r.canRead() && (Character.isDigit(r.peek()) || r.peek() == '.' || r.peek() == '-' || r.peek() == '+')) r.skip();
            String num = r.getString().substring(numStart, r.getCursor());
            if (num.isEmpty() && rel) return new Coord(true, 0);
            try {
                return new Coord(rel, Double.parseDouble(num));
            } catch (NumberFormatException e) {
                r.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage(num.isEmpty() ? "Expected a coordinate" : "Invalid coordinate '" + num + "'"), r.getString(), start);
            }
        }
    }

    /** Parsed target text: @s @p @a @r @e @n (with [type=..,tag=..]) or a player name / entity UUID. */
    record Selector(String token, Map<String, String> filters) {
        List<Entity> resolve(CommandSourceStack src) throws CommandSyntaxException {
            List<Entity> all = new ArrayList<>();
            // Dead entities are collected too, so @e can return them where vanilla's @e skips
            // entities that are not alive.
            for (ServerLevel l : src.getServer().getAllLevels()) for (Entity e : l.getAllEntities()) all.add(e);
            List<ServerPlayer> players = src.getServer().getPlayerList().getPlayers();
            Comparator<Entity> near = Comparator.comparingDouble(e -> e.position().distanceToSqr(src.getPosition()));
            List<Entity> out = new ArrayList<>();
            switch (token) {
                case "@s" -> { if (src.getEntity() != null) out.add(src.getEntity()); }
                case "@a" -> out.addAll(players);
                case "@p" -> players.stream().min(near).ifPresent(out::add);
                case "@r" -> { if (!players.isEmpty()) out.add(players.get(ThreadLocalRandom.current().nextInt(players.size()))); }
                case "@e", "@n" -> out.addAll(all);
                default -> {
                    for (Entity e : all)
                        if (e instanceof Player p ? p.getScoreboardName().equalsIgnoreCase(token) : e.getUUID().toString().equalsIgnoreCase(token)) out.add(e);
                }
            }
            // A second tag= replaces the first instead of both applying, tag=!x seeks a tag named
            // !x instead of negating, and an empty tag= removes every entity, where vanilla keeps
            // those without tags.
            String type = filters.get("type"), tag = filters.get("tag");
            if (type != null) out.removeIf(e -> !e.getType().toString().equals(Identifier.parse(type).toString()));
            if (tag != null) out.removeIf(e -> !e.entityTags().contains(tag));
            if (token.equals("@n") && !out.isEmpty()) out = new ArrayList<>(List.of(out.stream().min(near).get()));
            if (out.isEmpty()) throw error(token.startsWith("@") && !token.equals("@e") && !token.equals("@n") ? "No player was found" : "No entity was found");
            return out;
        }
    }

    static final class Targets implements ArgumentType<Selector> {
        @Override
        public Selector parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            Map<String, String> filters = new LinkedHashMap<>();
            if (r.canRead() && r.peek() == '@') {
                r.skip();
                char c = r.canRead() ? r.read() : ' ';
                if ("sparen".indexOf(c) < 0) {
                    r.setCursor(start);
                    throw new CommandSyntaxException(new LiteralMessage("Unknown selector type '@" + c + "'"), r.getString(), start);
                }
                if (r.canRead() && r.peek() == '[') {
                    int end = r.getString().indexOf(']', r.getCursor());
                    if (end < 0) throw new CommandSyntaxException(new LiteralMessage("Expected end of options"), r.getString(), r.getCursor());
                    for (String opt : r.getString().substring(r.getCursor() + 1, end).split(",")) {
                        String[] kv = opt.split("=", 2);
                        // A pair without = is dropped and unknown keys are kept but never read,
                        // where vanilla rejects an unknown option.
                        if (kv.length == 2) filters.put(kv[0].trim(), kv[1].trim());
                    }
                    r.setCursor(end + 1);
                }
                return new Selector("@" + c, filters);
            }
            String name = r.readUnquotedString();
            if (name.isEmpty() || name.length() > 36) {
                r.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), r.getString(), start);
            }
            return new Selector(name, filters);
        }
    }

    // ---- queries: what the tries read back (an entity's data, an attribute's value, a block or entities present) ----

    static void registerQueries(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("data").requires(Commands.hasPermission(2)).then(Commands.literal("get").then(Commands.literal("entity")
                .then(Commands.argument("target", new Targets()).executes(c -> data(c, null))
                        .then(Commands.argument("path", StringArgumentType.word()).executes(c -> data(c, StringArgumentType.getString(c, "path"))))))));
        d.register(Commands.literal("attribute").requires(Commands.hasPermission(2)).then(Commands.argument("target", new Targets())
                .then(Commands.argument("attribute", new Id()).then(Commands.literal("get").executes(c -> attribute(c, false)))
                        .then(Commands.literal("base").then(Commands.literal("get").executes(c -> attribute(c, true)))))));
        // Only the bare tests exist, with no run or further subcommands after them as vanilla
        // allows, and the block test takes a plain id, not states or #tags.
        d.register(Commands.literal("execute").requires(Commands.hasPermission(2)).then(Commands.literal("if")
                .then(Commands.literal("block").then(Commands.argument("x", new CoordType()).then(Commands.argument("y", new CoordType())
                        .then(Commands.argument("z", new CoordType()).then(Commands.argument("block", new Id()).executes(VanillaCommands::ifBlock))))))
                .then(Commands.literal("entity").then(Commands.argument("targets", new Targets()).executes(c -> {
                    List<Entity> found;
                    try { found = c.getArgument("targets", Selector.class).resolve(c.getSource()); } catch (CommandSyntaxException e) { throw error("Test failed"); }
                    reply(c, "Test passed, count: " + found.size());
                    return found.size();
                })))));
    }

    /** One entity's data at a path (Health, Pos, Motion, Tags, active_effects, Fire, NoGravity, Invulnerable), or all of them. */
    private static int data(CommandContext<CommandSourceStack> c, String path) throws CommandSyntaxException {
        // Only the top-level names below answer, not nested paths such as Pos[0], and the result
        // is 1, where vanilla returns the number found at the path and takes a scale.
        List<Entity> targets = c.getArgument("target", Selector.class).resolve(c.getSource());
        if (targets.size() > 1) throw error("Only one entity is allowed, but the provided selector allows more than one");
        Entity e = targets.get(0);
        Map<String, String> all = new LinkedHashMap<>();
        if (e instanceof LivingEntity l) all.put("Health", l.getHealth() + "f");
        all.put("Pos", "[" + e.getX() + "d, " + e.getY() + "d, " + e.getZ() + "d]");
        all.put("Motion", "[" + e.getDeltaMovement().x + "d, " + e.getDeltaMovement().y + "d, " + e.getDeltaMovement().z + "d]");
        List<String> tags = new ArrayList<>();
        for (String t : e.entityTags()) tags.add('"' + t + '"');
        tags.sort(null);
        all.put("Tags", "[" + String.join(", ", tags) + "]");
        if (e instanceof LivingEntity l) {
            List<String> effects = new ArrayList<>();
            for (MobEffectInstance i : l.getActiveEffects())
                effects.add("{id: \"" + i.getEffect().unwrapKey().map(k -> k.identifier().toString()).orElse("?") + "\", amplifier: " + i.getAmplifier() + "b, duration: " + i.getDuration() + "}");
            all.put("active_effects", "[" + String.join(", ", effects) + "]");
        }
        all.put("Fire", e.getRemainingFireTicks() + "s");
        all.put("NoGravity", (e.isNoGravity() ? 1 : 0) + "b");
        all.put("Invulnerable", (e.isInvulnerable() ? 1 : 0) + "b");
        String value;
        if (path == null) {
            List<String> parts = new ArrayList<>();
            all.forEach((k, v) -> parts.add(k + ": " + v));
            value = "{" + String.join(", ", parts) + "}";
        } else if ((value = all.get(path)) == null) throw error("Found no elements matching " + path);
        reply(c, name(e) + " has the following entity data: " + value);
        return 1;
    }

    private static int attribute(CommandContext<CommandSourceStack> c, boolean base) throws CommandSyntaxException {
        Identifier id = c.getArgument("attribute", Identifier.class);
        var attr = lookup(BuiltInRegistries.ATTRIBUTE, id, "minecraft:attribute");
        List<Entity> targets = c.getArgument("target", Selector.class).resolve(c.getSource());
        if (targets.size() > 1) throw error("Only one entity is allowed, but the provided selector allows more than one");
        var inst = targets.get(0) instanceof LivingEntity l ? l.getAttribute(attr) : null;
        if (inst == null) throw error("Entity " + name(targets.get(0)) + " has no attribute " + id);
        double v = base ? inst.getBaseValue() : inst.getValue();
        reply(c, (base ? "Base value of attribute " : "Value of attribute ") + id + " for " + name(targets.get(0)) + " is " + v);
        // Vanilla takes an optional scale and returns the value times it; here there is none, and
        // the value is truncated, so a speed of 0.1 returns 0.
        return (int) v;
    }

    private static int ifBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Block block = lookup(BuiltInRegistries.BLOCK, c.getArgument("block", Identifier.class), "minecraft:block").value();
        if (!c.getSource().getLevel().getBlockState(blockPos(c)).is(block)) throw error("Test failed");
        reply(c, "Test passed");
        return 1;
    }
}
