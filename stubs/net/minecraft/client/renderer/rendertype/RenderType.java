// Stand-in for Minecraft's RenderType: a name bound to a RenderSetup (its textures); draws nothing.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) { this.name = name; this.setup = setup; }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    @Override public String toString() { return name + setup.textures; }
}
