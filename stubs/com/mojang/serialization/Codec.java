// Stand-in for DataFixerUpper's Codec: encodes values to Gson JsonElements and decodes them back (primitives, xmap, lists, maps, fields).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * These codecs work only on Gson JsonElements and throw JsonParseException on bad input, unlike
 * DataFixerUpper, whose codecs work through any DynamicOps and report failure in a DataResult.
 */
public interface Codec<A> {
    /** Stand-in core: the JSON form of a value (throws on values it cannot encode). */
    JsonElement encodeJson(A value);

    /** Stand-in core: the value of a JSON form (throws JsonParseException on bad input). */
    A decodeJson(JsonElement json);

    Codec<Integer> INT = primitive("int", JsonPrimitive::new, p -> p.isNumber() ? p.getAsInt() : null);
    Codec<String> STRING = primitive("string", JsonPrimitive::new, p -> p.isString() ? p.getAsString() : null);

    private static <A> Codec<A> primitive(String kind, Function<A, JsonElement> enc, Function<JsonPrimitive, A> dec) {
        return of(enc, json -> {
            A a = json != null && json.isJsonPrimitive() ? dec.apply(json.getAsJsonPrimitive()) : null;
            if (a == null) throw new JsonParseException("Not a " + kind + ": " + json);
            return a;
        });
    }

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            public JsonElement encodeJson(A value) { return encoder.apply(value); }
            public A decodeJson(JsonElement json) { return decoder.apply(json); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encodeJson(from.apply(s)), json -> to.apply(decodeJson(json)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray array = new JsonArray();
            for (A a : list) array.add(encodeJson(a));
            return array;
        }, json -> {
            if (json == null || !json.isJsonArray()) throw new JsonParseException("Not a list: " + json);
            List<A> list = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) list.add(decodeJson(e));
            return List.copyOf(list);
        });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            JsonObject obj = new JsonObject();
            map.forEach((k, v) -> obj.add(keyCodec.encodeJson(k).getAsString(), valueCodec.encodeJson(v)));
            return obj;
        }, json -> {
            if (json == null || !json.isJsonObject()) throw new JsonParseException("Not a map: " + json);
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                map.put(keyCodec.decodeJson(new JsonPrimitive(e.getKey())), valueCodec.decodeJson(e.getValue()));
            return map;
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((obj) -> {
            if (!obj.has(name)) throw new JsonParseException("No key " + name + " in " + obj);
            return decodeJson(obj.get(name));
        }, (value, obj) -> obj.add(name, encodeJson(value)));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.of(obj -> obj.has(name) ? decodeJson(obj.get(name)) : defaultValue,
                (value, obj) -> { if (!Objects.equals(value, defaultValue)) obj.add(name, encodeJson(value)); });
    }
}
