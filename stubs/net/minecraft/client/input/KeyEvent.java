// Stand-in for Minecraft's KeyEvent: a key press as GLFW key code, scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
