// Stand-in for Minecraft's BufferBuilder: counts the vertices written to it (used by the stand-in collectors); stores no data.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }

    public int vertexCount() { return vertices; }
}
