// Stand-in for Minecraft's RenderPipelines: the vanilla snippets and GUI pipelines the mod builds on, as plain RenderPipeline values.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    /**
     * Both snippets are built empty here, whereas Minecraft's carry the shared transform and
     * projection uniforms.
     */
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline GUI = gui("gui", "core/gui", DefaultVertexFormat.POSITION_COLOR).build();
    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured", "core/position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR)
            .withSampler("Sampler0").build();

    private static RenderPipeline.Builder gui(String name, String shader, VertexFormat format) {
        Identifier s = Identifier.fromNamespaceAndPath("minecraft", shader);
        return RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET, GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(s).withFragmentShader(s)
                .withVertexFormat(format, VertexFormat.Mode.QUADS)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
    }
}
