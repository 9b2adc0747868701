// Stand-in for NeoForge's KeyConflictContext: when a key mapping is live (IN_GAME: no screen open, GUI: a screen open).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    public boolean isActive() {
        boolean screenOpen = Minecraft.getInstance().screen != null;
        return this == UNIVERSAL || (this == GUI) == screenOpen;
    }
}
