// Stand-in for NeoForge's VanillaGuiLayers: ids of the vanilla HUD layers that mod layers are ordered against.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier EXPERIENCE_LEVEL = Identifier.withDefaultNamespace("experience_level");
}
