// Stand-in for Minecraft's BufferUploader: no members, only files kept out of the build call it (immediate-mode drawing is not rebuilt).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
