// Stand-in for Minecraft's VertexFormat: a named vertex layout; Mode says how vertices join into primitives.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public enum Mode { DEBUG_LINES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
