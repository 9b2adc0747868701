// Stand-in for Minecraft's TitleScreen: the main-menu screen as a plain Screen; its init adds none of the vanilla buttons (no worlds, servers or options screens here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title Screen")); }

    @Override
    protected void init() { }
}
