// Stand-in for Minecraft's AdvancementHolder: advancement id + its definition.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}
