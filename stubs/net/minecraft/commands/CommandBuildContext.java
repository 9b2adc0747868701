// Stand-in for Minecraft's CommandBuildContext: the registry context handed to argument types; items resolve via BuiltInRegistries, the enchantments an item argument names via these registries.
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class CommandBuildContext implements HolderLookup.Provider {
    private final HolderLookup.Provider registries;

    public CommandBuildContext(HolderLookup.Provider registries) { this.registries = registries; }

    @Override
    public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return registries.lookup(registryKey);
    }
}
