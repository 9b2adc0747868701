package by.TeldeNex.pud.mixin;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Screen.addRenderableWidget, which is protected, so other mixins can add widgets to a
 * screen they do not extend.
 */
@Mixin(Screen.class)
public interface ScreenAccessor {

    /**
     * The bounds repeat those of the target method, so the caller gets the widget back as its own
     * type.
     */
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener & Renderable & NarratableEntry> T invokeAddRenderableWidget(T widget);
}
