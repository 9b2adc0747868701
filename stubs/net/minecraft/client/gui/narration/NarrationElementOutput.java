// Stand-in for Minecraft's NarrationElementOutput: the sink widgets describe themselves into for narration; narration is not rebuilt.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
