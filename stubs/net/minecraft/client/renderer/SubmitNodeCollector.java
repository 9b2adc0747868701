// Stand-in for Minecraft's SubmitNodeCollector: runs each submitted geometry callback once against a vertex counter; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    private final BufferBuilder counter = new BufferBuilder();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        // The callback runs at once; the game renders submits later.
        renderer.render(poseStack.last().copy(), counter);
    }

    public int vertexCount() { return counter.vertexCount(); }
}
