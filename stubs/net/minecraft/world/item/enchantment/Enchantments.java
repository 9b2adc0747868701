// Stand-in for Minecraft's Enchantments: keys of vanilla enchantments; bootstrap() adds the ones the mod names to an enchantment registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Enchantments {
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    /**
     * Registers only silk touch and fortune, unlike the game, which defines every vanilla
     * enchantment through a BootstrapContext.
     */
    public static void bootstrap(Registry<Enchantment> registry) {
        Registry.register(registry, SILK_TOUCH, new Enchantment(Component.translatable("enchantment.minecraft.silk_touch"), 1));
        Registry.register(registry, FORTUNE, new Enchantment(Component.translatable("enchantment.minecraft.fortune"), 3));
    }
}
