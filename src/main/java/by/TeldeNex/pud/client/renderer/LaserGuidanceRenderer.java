package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.entity.LaserGuidanceEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Draws nothing of its own: the guidance entity spawns LaserBeamEntity core and column beams on
 * the server, and LaserRenderer draws those.
 */
public class LaserGuidanceRenderer extends EntityRenderer<LaserGuidanceEntity, PudEffectRenderState> {
    public LaserGuidanceRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * No submit override here, so this renderer adds no geometry of its own.
     */
    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }
}
