// Stand-in for Minecraft's data-pack loading: reads the mod's data files (dimensions and their types, enchantments, damage types, advancements, global loot modifiers, Dragon Survival abilities and species) into registries and lists for the server.
package net.neoforged.fml.loading;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.targeting.AbilityTargeting;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

public final class StandInData {
    /** A dimension the data names: its build range and the flat world's surface (min Y plus the flat generator's layers). */
    public record Dimension(Identifier id, int minY, int height, int surfaceY) {}

    private final Path data;
    public final Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
    public final Registry<DamageType> damageTypes = new Registry<>(Registries.DAMAGE_TYPE);
    public final Registry<DimensionType> dimensionTypes = new Registry<>(Registries.DIMENSION_TYPE);
    public final List<Dimension> dimensions = new ArrayList<>();
    public final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();
    public final List<IGlobalLootModifier> lootModifiers = new ArrayList<>();
    public final Registry<DragonAbility> abilities = new Registry<>(DragonAbility.REGISTRY);
    public final Registry<DragonSpecies> species = new Registry<>(DragonSpecies.REGISTRY);

    private StandInData(Path data) { this.data = data; }

    /** Reads the data folder under the mod's root; loot modifiers need the loot-modifier codecs registered first. */
    public static StandInData load(Path modRoot) {
        StandInData d = new StandInData(modRoot.resolve("data"));
        d.each("dimension_type", (id, j) -> Registry.register(d.dimensionTypes, id, new DimensionType(j.get("min_y").getAsInt(), j.get("height").getAsInt())));
        d.each("dimension", d::dimension);
        Enchantments.bootstrap(d.enchantments); // vanilla's data pack comes first
        d.each("enchantment", (id, j) -> Registry.register(d.enchantments, id, new Enchantment(text(j.get("description")), j.get("max_level").getAsInt())));
        d.each("damage_type", (id, j) -> Registry.register(d.damageTypes, id,
                new DamageType(j.get("message_id").getAsString(), j.has("exhaustion") ? j.get("exhaustion").getAsFloat() : 0.1F)));
        d.each("advancement", d::advancement);
        d.lootModifiers();
        d.each("dragonsurvival/dragon_ability", (id, j) -> Registry.register(d.abilities, id, ability(j)));
        d.each("dragonsurvival/dragon_species", (id, j) -> {
            List<Holder<DragonAbility>> list = new ArrayList<>();
            for (JsonElement a : j.getAsJsonArray("abilities")) list.add(d.abilities.get(Identifier.parse(a.getAsString())).orElseThrow());
            Registry.register(d.species, id, new DragonSpecies(list));
        });
        return d;
    }

    public List<Registry<?>> registries() { return List.of(enchantments, damageTypes, dimensionTypes, abilities, species); }

    /** {"activation": {"type", "cast_time", "cooldown", "initial_mana_cost"}, "max_level", "actions": [{"tag"} or {"effect", "duration"}]}: the actions run when the cast completes (a channel: each tick of it). */
    private static DragonAbility ability(JsonObject j) {
        JsonObject a = j.getAsJsonObject("activation");
        Activation activation = new Activation(Activation.Type.valueOf(a.get("type").getAsString().toUpperCase()),
                a.has("initial_mana_cost") ? a.get("initial_mana_cost").getAsFloat() : 0, a.has("cast_time") ? a.get("cast_time").getAsInt() : 0,
                a.has("cooldown") ? a.get("cooldown").getAsInt() : 0);
        List<ActionContainer> actions = new ArrayList<>();
        if (j.has("actions")) for (JsonElement e : j.getAsJsonArray("actions")) {
            JsonObject o = e.getAsJsonObject();
            AbilityTargeting effect;
            if (o.has("tag")) {
                String tag = o.get("tag").getAsString();
                effect = (dragon, ability) -> dragon.addTag(tag);
            } else {
                Identifier id = Identifier.parse(o.get("effect").getAsString());
                int duration = o.get("duration").getAsInt();
                effect = (dragon, ability) -> dragon.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.get(id).orElseThrow(), duration, 0));
            }
            actions.add(new ActionContainer(effect, ActionContainer.TriggerPoint.DEFAULT));
        }
        return new DragonAbility(activation, j.get("max_level").getAsInt(), actions);
    }

    private void dimension(Identifier id, JsonObject j) {
        DimensionType type = dimensionTypes.getValue(Identifier.parse(j.get("type").getAsString()));
        int minY = type == null ? Level.DEFAULT_MIN_Y : type.minY(), height = type == null ? Level.DEFAULT_HEIGHT : type.height();
        int surface = Level.DEFAULT_SURFACE_Y;
        JsonObject gen = j.getAsJsonObject("generator");
        if (gen != null && Identifier.parse(gen.get("type").getAsString()).equals(Identifier.withDefaultNamespace("flat"))) {
            surface = minY;
            for (JsonElement layer : gen.getAsJsonObject("settings").getAsJsonArray("layers")) surface += layer.getAsJsonObject().get("height").getAsInt();
        }
        dimensions.add(new Dimension(id, minY, height, surface));
    }

    private void advancement(Identifier id, JsonObject j) {
        Optional<DisplayInfo> display = Optional.ofNullable(j.getAsJsonObject("display"))
                .map(d -> new DisplayInfo(text(d.get("title")), text(d.get("description")), d.has("frame") ? d.get("frame").getAsString() : "task",
                        !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean()));
        List<String> criteria = j.has("criteria") ? new ArrayList<>(j.getAsJsonObject("criteria").keySet()) : List.of();
        advancements.put(id, new AdvancementHolder(id, new Advancement(display, criteria)));
    }

    private void lootModifiers() {
        Path global = data.resolve("neoforge/loot_modifiers/global_loot_modifiers.json");
        if (!Files.exists(global)) return;
        for (JsonElement e : read(global).getAsJsonArray("entries")) {
            Identifier id = Identifier.parse(e.getAsString());
            Path file = data.resolve(id.getNamespace()).resolve("loot_modifiers").resolve(id.getPath() + ".json");
            lootModifiers.add(IGlobalLootModifier.DIRECT_CODEC.decodeJson(read(file)));
        }
    }

    /** Every data/<namespace>/<kind>/**.json, with its id namespace:path. */
    private void each(String kind, BiConsumer<Identifier, JsonObject> reader) {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dir = ns.resolve(kind);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        String rel = dir.relativize(f).toString().replace('\\', '/');
                        reader.accept(Identifier.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5)), read(f));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject read(Path file) {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A text component as data files write it: a string, {"text": ...} or {"translate": ..., "with": [...]}, with "extra". */
    static Component text(JsonElement e) {
        if (e == null || e.isJsonNull()) return Component.empty();
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        MutableComponent c = Component.empty();
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) c.append(text(x));
            return c;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) args.add(text(a));
            c = Component.translatable(o.get("translate").getAsString(), args.toArray());
        } else if (o.has("text")) c = Component.literal(o.get("text").getAsString());
        if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(text(x));
        return c;
    }
}
