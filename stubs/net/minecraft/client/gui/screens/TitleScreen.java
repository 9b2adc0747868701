// Stand-in for Minecraft's TitleScreen: the main-menu screen as a plain Screen; its vanilla buttons are not rebuilt.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title Screen")); }
}
