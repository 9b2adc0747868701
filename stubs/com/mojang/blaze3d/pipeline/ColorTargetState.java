// Stand-in for Minecraft's ColorTargetState: the blend function a pipeline writes colour with.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
