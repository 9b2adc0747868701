// Stand-in for NeoForge's DeferredHolder: a registry key whose value is looked up in its registry; get() throws until registration has run.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    protected final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    @SuppressWarnings("unchecked")
    private Holder.Reference<R> resolve() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(key.registry());
            if (registry != null) holder = registry.get(key).orElse(null);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        Holder.Reference<R> h = resolve();
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) h.value();
    }

    public R value() { return get(); }

    public Identifier getId() { return key.identifier(); }

    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override public boolean is(TagKey<R> tag) { Holder.Reference<R> h = resolve(); return h != null && h.is(tag); }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
