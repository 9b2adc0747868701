// Stand-in for Minecraft's RenderPipeline: a named bundle of shader ids, vertex format, blend, depth and samplers built by a builder; nothing is compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Builder b;

    private RenderPipeline(Builder b) { this.b = b; }

    @Override public String toString() { return String.valueOf(b.location); }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s.values);
        return b;
    }

    /** A reusable, partial set of pipeline settings. */
    public static final class Snippet {
        private final Builder values;

        private Snippet(Builder values) { this.values = values; }
    }

    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private VertexFormat format;
        private VertexFormat.Mode mode;
        private ColorTargetState colorTarget;
        private DepthStencilState depthStencil;
        private Boolean cull;
        private final List<String> samplers = new ArrayList<>();

        private Builder() {}

        private void apply(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            if (o.format != null) { format = o.format; mode = o.mode; }
            if (o.colorTarget != null) colorTarget = o.colorTarget;
            if (o.depthStencil != null) depthStencil = o.depthStencil;
            if (o.cull != null) cull = o.cull;
            samplers.addAll(o.samplers);
        }

        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withVertexShader(Identifier id) { vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id; return this; }
        public Builder withSampler(String name) { samplers.add(name); return this; }
        public Builder withVertexFormat(VertexFormat f, VertexFormat.Mode m) { format = f; mode = m; return this; }
        public Builder withColorTargetState(ColorTargetState s) { colorTarget = s; return this; }
        public Builder withDepthStencilState(DepthStencilState s) { depthStencil = s; return this; }
        public Builder withCull(boolean c) { cull = c; return this; }

        public Snippet buildSnippet() { Builder copy = new Builder(); copy.apply(this); return new Snippet(copy); }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            if (vertexShader == null || fragmentShader == null) throw new IllegalStateException("Missing shader in " + location);
            if (format == null) throw new IllegalStateException("Missing vertex format in " + location);
            Builder copy = new Builder();
            copy.apply(this);
            return new RenderPipeline(copy);
        }
    }
}
