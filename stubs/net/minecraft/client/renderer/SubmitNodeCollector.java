// Stand-in for Minecraft's SubmitNodeCollector: runs each submitted geometry callback once against a vertex counter and keeps counts per render type; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    private final Map<RenderType, Integer> submissions = new LinkedHashMap<>();
    private final BufferBuilder counter = new BufferBuilder();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        submissions.merge(type, 1, Integer::sum);
        renderer.render(poseStack.last().copy(), counter);
    }

    /** Submissions so far, by render type. */
    public Map<RenderType, Integer> submissions() { return submissions; }

    public int submissionCount() { return submissions.values().stream().mapToInt(Integer::intValue).sum(); }

    public int vertexCount() { return counter.vertexCount(); }
}
