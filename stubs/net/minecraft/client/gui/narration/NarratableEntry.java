// Stand-in for Minecraft's NarratableEntry: marks a widget that can be narrated; narration is not rebuilt.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
