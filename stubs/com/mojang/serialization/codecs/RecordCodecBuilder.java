// Stand-in for DataFixerUpper's RecordCodecBuilder: one record field (map codec + getter), or a whole record built from grouped fields and a constructor.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;
    private final List<RecordCodecBuilder<O, ?>> fields;
    private final Function<Object[], F> constructor;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec, List<RecordCodecBuilder<O, ?>> fields, Function<Object[], F> constructor) {
        this.getter = getter;
        this.codec = codec;
        this.fields = fields;
        this.constructor = constructor;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec, null, null);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> app) { return (RecordCodecBuilder<O, F>) app; }

    /** Used by Products.Pn.apply: the record made of these fields by the constructor (which receives the decoded field values in order). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <O, R> RecordCodecBuilder<O, R> build(List<? extends App<?, ?>> fields, Function<Object[], R> constructor) {
        return new RecordCodecBuilder<>(null, null, (List) List.copyOf(fields), constructor);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        if (record.fields == null) throw new IllegalArgumentException("RecordCodecBuilder needs group(...).apply(...)");
        return new MapCodec<>() {
            public O decode(JsonObject input) {
                Object[] values = new Object[record.fields.size()];
                for (int i = 0; i < values.length; i++) values[i] = record.fields.get(i).codec.decode(input);
                return record.constructor.apply(values);
            }

            public void encode(O value, JsonObject output) {
                for (RecordCodecBuilder<O, ?> field : record.fields) field.encodeField(value, output);
            }
        };
    }

    private void encodeField(O value, JsonObject output) { codec.encode(getter.apply(value), output); }

    public interface Mu<O> extends K1 {
    }

    /**
     * This Instance offers only a two-field group, unlike DataFixerUpper, whose Instance groups
     * from one to sixteen fields and also has point.
     */
    public static final class Instance<O> {
        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) { return new Products.P2<>(t1, t2); }
    }
}
