/*
 * Registers one GUI layer above the vanilla experience level. Each frame, that layer resets
 * HudLayoutManager and then calls every mod HUD renderer in a fixed sequence. Because the
 * renderers share that per-frame layout state, the reset must come first, and the call order
 * decides both the drawing order and the order of place requests.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.client.gui.QuantumHUD;
import by.TeldeNex.pud.client.ui.LockWarningHUD;
import by.TeldeNex.pud.client.ui.ProjectileLockHUD;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Registers the mod's HUD layer, which renders all mod HUD elements in a
 * fixed order above the vanilla experience level layer.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class PuDragonHudLayer {

    private PuDragonHudLayer() {}

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // Vanilla layers registered above the experience level are drawn after this layer and can
        // cover it.
        event.registerAbove(
            VanillaGuiLayers.EXPERIENCE_LEVEL,
            Pu_Dragon.res("hud"),
            PuDragonHudLayer::renderAll
        );
    }

    private static void renderAll(GuiGraphicsExtractor gui, DeltaTracker delta) {
        // Reset all placed-element bookkeeping for this frame before any renderer
        // calls place().
        HudLayoutManager.beginFrame();
        // Later calls paint over earlier ones, so the full-screen overlays come first and the
        // entrance animation comes last.
        LaserSkyDim.renderLayer(gui, delta);
        RadiationNoiseOverlay.renderLayer(gui, delta);
        OverloadHUD.renderLayer(gui, delta);
        RadiationHUD.renderLayer(gui, delta);
        QuantumHUD.renderLayer(gui, delta);
        ProjectileLockHUD.renderLayer(gui, delta);
        LockWarningHUD.renderLayer(gui, delta);
        CombatSuiteHUD.renderLayer(gui, delta);
        NukeControlHUD.renderLayer(gui, delta);
        NukeTargetHud.renderLayer(gui, delta);
        EntranceAnimationHandler.renderLayer(gui, delta);
    }
}
