// Stand-in for Minecraft's GameRenderer: no members, only files kept out of the build call it (frame drawing is not rebuilt).
package net.minecraft.client.renderer;

public class GameRenderer {
}
