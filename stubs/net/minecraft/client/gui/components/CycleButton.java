// Stand-in for Minecraft's CycleButton: a button stepping through a list of values on each click and reporting the new value to a callback.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onChange;
    private int index;

    private CycleButton(int x, int y, int w, int h, Component name, List<T> values, int index, Function<T, Component> toText, OnValueChange<T> onChange) {
        super(x, y, w, h, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.toText = toText;
        this.onChange = onChange;
        updateMessage();
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<>(List.of(true, false), initial, b -> Component.literal(b ? "ON" : "OFF"));
    }

    public T getValue() { return values.get(index); }

    private void updateMessage() {
        Component v = toText.apply(getValue());
        setMessage(name.getString().isEmpty() ? v : Component.literal(name.getString() + ": " + v.getString()));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        index = (index + 1) % values.size();
        updateMessage();
        onChange.onValueChange(this, getValue());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() ? 0xFF606060 : 0xFF404040);
        net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
        g.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    public static class Builder<T> {
        private final List<T> values;
        private final T initial;
        private final Function<T, Component> toText;

        Builder(List<T> values, T initial, Function<T, Component> toText) {
            this.values = values;
            this.initial = initial;
            this.toText = toText;
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component name, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, w, h, name, values, Math.max(0, values.indexOf(initial)), toText, onChange);
        }
    }
}
