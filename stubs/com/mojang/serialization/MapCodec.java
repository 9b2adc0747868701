// Stand-in for DataFixerUpper's MapCodec: reads/writes fields of a Gson JsonObject; forGetter makes a record field.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import java.util.function.BiConsumer;
import java.util.function.Function;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    /** Stand-in core: the value read from the fields of an object. */
    public abstract A decode(JsonObject input);

    /** Stand-in core: writes the value's fields into an object. */
    public abstract void encode(A value, JsonObject output);

    static <A> MapCodec<A> of(Function<JsonObject, A> decoder, BiConsumer<A, JsonObject> encoder) {
        return new MapCodec<>() {
            public A decode(JsonObject input) { return decoder.apply(input); }
            public void encode(A value, JsonObject output) { encoder.accept(value, output); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
}
