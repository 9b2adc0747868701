// Stand-in for Minecraft's RenderSetup: a render type's sampler -> texture bindings (the pipeline is given but not kept; nothing is drawn).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class RenderSetup {
    final Map<String, Identifier> textures;

    private RenderSetup(Map<String, Identifier> textures) { this.textures = textures; }

    /** Nothing is drawn, so the pipeline is not kept. */
    public static Builder builder(RenderPipeline pipeline) { return new Builder(); }

    public static final class Builder {
        private final Map<String, Identifier> textures = new LinkedHashMap<>();

        private Builder() { }

        public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }

        public RenderSetup createRenderSetup() { return new RenderSetup(Map.copyOf(textures)); }
    }
}
