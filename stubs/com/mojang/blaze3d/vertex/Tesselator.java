// Stand-in for Minecraft's Tesselator: no members, only files kept out of the build call it (immediate-mode drawing is not rebuilt).
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
