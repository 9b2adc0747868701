// Stand-in for Minecraft's BlendFunction: a named blend mode (additive "lightning", alpha "translucent"); no GPU state.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
