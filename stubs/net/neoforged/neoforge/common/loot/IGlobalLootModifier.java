// Stand-in for NeoForge's IGlobalLootModifier: changes generated loot; DIRECT_CODEC decodes a modifier JSON by its "type" in GLOBAL_LOOT_MODIFIER_SERIALIZERS.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface IGlobalLootModifier {
    /** Conditions as written in data files; the stand-in knows minecraft:random_chance only. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(conditions -> {
        if (conditions.length > 0) throw new IllegalArgumentException("Stand-in cannot encode loot conditions");
        return new JsonArray();
    }, json -> {
        if (json == null || !json.isJsonArray()) throw new JsonParseException("Not a condition list: " + json);
        LootItemCondition[] out = new LootItemCondition[json.getAsJsonArray().size()];
        int i = 0;
        for (JsonElement e : json.getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            String type = c.get("condition").getAsString();
            if (!Identifier.parse(type).equals(Identifier.withDefaultNamespace("random_chance")))
                throw new JsonParseException("Unsupported loot condition " + type);
            float chance = c.get("chance").getAsFloat();
            out[i++] = ctx -> ctx.getRandom().nextFloat() < chance;
        }
        return out;
    });

    @SuppressWarnings({"unchecked", "rawtypes"})
    Codec<IGlobalLootModifier> DIRECT_CODEC = Codec.of(modifier -> {
        MapCodec codec = modifier.codec();
        JsonObject obj = new JsonObject();
        obj.addProperty("type", String.valueOf(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getKey(codec)));
        codec.encode(modifier, obj);
        return obj;
    }, json -> {
        JsonObject obj = json.getAsJsonObject();
        Identifier type = Identifier.parse(obj.get("type").getAsString());
        MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(type);
        if (codec == null) throw new JsonParseException("Unknown loot modifier type " + type);
        return codec.decode(obj);
    });

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
