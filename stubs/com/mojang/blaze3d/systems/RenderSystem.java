// Stand-in for Minecraft's RenderSystem: no members, only files kept out of the build call it (immediate-mode drawing is not rebuilt).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
