// Stand-in for Minecraft's CharacterEvent: one typed character (code point) with modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
