// Stand-in for DataFixerUpper's Products: grouped record fields (P2, and P3 made by and(...)) that apply(...) turns into a record codec builder.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Function;

/**
 * Only P2 and P3 exist here, and P2 has no apply of its own, unlike DataFixerUpper, whose P1 to
 * P16 each have an apply.
 */
public interface Products {
    @SuppressWarnings("unchecked")
    private static <F extends K1, R> App<F, R> build(List<App<F, ?>> fields, Function<Object[], R> constructor) {
        return (App<F, R>) (App<?, ?>) RecordCodecBuilder.build(fields, constructor);
    }

    record P2<F extends K1, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) { return new P3<>(t1, t2, t3); }
    }

    record P3<F extends K1, T1, T2, T3>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function3<T1, T2, T3, R> function) {
            return build(List.of(t1, t2, t3), v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }
}
