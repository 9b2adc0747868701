/*
 * Lists every dragon species id from ModConfigClient as a row with an on/off toggle and a name
 * label, lets the player scroll the rows, and writes the choices back only when the save button is
 * pressed. The entries list is filled once in the constructor and holds each row's current toggle
 * state. init() rebuilds every widget from that list at the current scrollOffset, so each scroll
 * step calls init() again without losing changes. The close button leaves without writing
 * anything.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.config.ModConfigClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 龙种模型启用/禁用选择屏幕。
 * 列出 ModConfigClient 提供的所有龙种，可逐个开关，
 * 并通过 ModConfigClient 保存到客户端配置文件。
 *
 * 客户端限定。
 */
@OnlyIn(Dist.CLIENT)
public class DragonSpeciesSelectionScreen extends Screen {

    private final Screen parent;
    /**
     * Loaded once by the constructor; each entry's enabled flag is changed by its toggle and
     * survives the widget rebuilds done on every scroll.
     */
    private final List<SpeciesEntry> entries = new ArrayList<>();
    /**
     * Pixels the rows are shifted up; kept between 0 and the maximum computed in
     * clampScrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Top and bottom of the band the rows may show in; init() sets them to 30 and height - 30, so
     * a height of 240 gives 30..210.
     */
    private int contentStartY = 30;
    private int contentEndY = 0;
    /** 实际内容总高度 */
    private int totalContentHeight = 0;

    public DragonSpeciesSelectionScreen(Screen parent) {
        super(Component.translatable("gui.pud.dragon_species.title"));
        this.parent = parent;
        // Entries must exist before init() runs, because init() builds one row per entry.
        loadEntries();
    }

    /**
     * Reads the current enabled state of each id so the toggles start from the saved
     * configuration; an empty id list gives a screen with only the two buttons.
     */
    private void loadEntries() {
        entries.clear();
        List<String> allIds = ModConfigClient.getAllDragonSpeciesIds();
        for (String id : allIds) {
            boolean enabled = ModConfigClient.isDragonSpeciesEnabled(id);
            entries.add(new SpeciesEntry(id, enabled));
        }
    }

    @Override
    protected void init() {
        super.init();
        // init() is re-run on every scroll step, so the old widgets are dropped before the rows
        // are rebuilt at the new offset.
        clearWidgets();

        int cx = width / 2;

        // 顶部：返回按钮
        int topY = 10;
        // Returns to the parent without copying toggle states into ModConfigClient, so unsaved
        // changes are dropped.
        Button backBtn = Button.builder(Component.translatable("gui.pud.close"),
                        btn -> minecraft.setScreen(parent))
                .bounds(cx - 50, topY, 100, 16).build();
        addRenderableWidget(backBtn);

        int startY = topY + 20;
        contentStartY = startY;
        contentEndY = height - 30;

        // Rows start at the band top minus the scroll offset; with scrollOffset 44 the first row
        // sits at y -14 and is hidden.
        int y = startY - scrollOffset;
        y = buildContent(cx, y);

        // Height of the rows laid out, measured from the first row's position: 10 rows with no
        // early break give 10 × 22 = 220.
        totalContentHeight = y - (startY - scrollOffset);

        // 底部：全局保存按钮（固定位置）
        Button saveBtn = Button.builder(
                Component.translatable("gui.pud.save_settings"),
                btn -> {
                    // Copies every entry's state, changed or not, then saves the config once.
                    for (SpeciesEntry entry : entries) {
                        ModConfigClient.setDragonSpeciesEnabled(entry.id, entry.enabled);
                    }
                    ModConfigClient.saveClientConfig();
                    minecraft.setScreen(parent);
                }
        ).bounds(cx - 50, height - 25, 100, 20).build();
        addRenderableWidget(saveBtn);

        // clamp最终状态
        clampScrollOffset();
    }

    /**
     * Adds a toggle and a name label for each entry, 22 px apart, and returns the y just below the
     * last row added.
     */
    private int buildContent(int cx, int startY) {
        int y = startY;
        for (SpeciesEntry entry : entries) {
            int labelWidth = font.width(entry.displayName);
            // Label room shrinks on narrow screens: a width of 320 gives min(160, 100) = 100, so a
            // longer name is cut to fit 94 px and "..." is appended. The shortened text is stored
            // back in the entry, so later rebuilds keep it.
            int maxLabelWidth = Math.min(160, width - 220);
            if (labelWidth > maxLabelWidth) {
                String shortened = font.plainSubstrByWidth(entry.displayName.getString(), maxLabelWidth - 6) + "...";
                entry.displayName = Component.literal(shortened);
            }

            // A row that is not wholly inside the visible band is hidden: super.render does not draw
            // it over the header or footer, and it takes no clicks.
            boolean inBand = y >= contentStartY && y + 18 <= contentEndY;
            // The toggle starts from entry.enabled and writes each change straight back to the
            // entry, not to the config.
            CycleButton<Boolean> toggle = CycleButton.onOffBuilder(entry.enabled)
                    .create(cx - 80, y, 70, 18,
                            Component.empty(),
                            (btn, val) -> entry.enabled = val);
            toggle.visible = inBand;
            addRenderableWidget(toggle);

            int nameX = cx - 110;
            int nameY = y + 3;
            // A plain label widget that draws the name in grey and adds no narration.
            addRenderableWidget(new AbstractWidget(nameX, nameY, 100, 14, entry.displayName) {
                @Override
                public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
                    g.drawString(font, entry.displayName, getX(), getY(), 0xCCCCCC);
                }

                @Override
                public void updateWidgetNarration(NarrationElementOutput n) {
                }
            }).visible = inBand;

            y += 22;

            // Stops adding rows once they fall more than 100 px below the band, because those rows
            // would be hidden; the returned y, and so totalContentHeight, then ends there.
            if (y > contentEndY + 100) {
                break;
            }
        }
        return y;
    }

    /**
     * The largest offset is the content height minus the band height less a 10 px margin. With a
     * band of 30..210 (170 usable) and 220 of content, scrollOffset is held to 0..50; content
     * shorter than the band forces 0.
     */
    private void clampScrollOffset() {
        int availableHeight = contentEndY - contentStartY - 10;
        int maxScroll = Math.max(0, totalContentHeight - availableHeight);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    /**
     * Each step moves 30 px and rebuilds all widgets through init().
     */
    private void scrollUp() {
        scrollOffset = Math.max(0, scrollOffset - 30);
        clampScrollOffset();
        init();
    }

    private void scrollDown() {
        scrollOffset += 30;
        clampScrollOffset();
        init();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (totalContentHeight > (contentEndY - contentStartY - 10)) {
            if (scrollY < 0) scrollDown();
            else if (scrollY > 0) scrollUp();
        }
        return true;
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // A translucent full-screen backdrop, then a 1 px border along each edge.
        gui.fill(0, 0, width, height, 0xCC0A0A1A);
        gui.fill(0, 0, width, 1, 0xFF66AAFF);
        gui.fill(0, height - 1, width, height, 0xFF66AAFF);
        gui.fill(0, 0, 1, height, 0xFF66AAFF);
        gui.fill(width - 1, 0, width, height, 0xFF66AAFF);

        gui.drawString(font, Component.translatable("gui.pud.dragon_species.title"),
                width / 2 - 80, 8, 0xFFFFFF);

        // Every widget is drawn clipped to the content band. This includes the back and save
        // buttons, which lie outside the band and are drawn by super.render, with the rows shown.
        gui.enableScissor(0, contentStartY, width, contentEndY);
        for (GuiEventListener widget : children()) {
            if (widget instanceof AbstractWidget w) {
                // Renders only widgets whose vertical span touches the band; the scissor cuts off
                // any part that lies outside it.
                if (w.getY() + w.getHeight() >= contentStartY && w.getY() <= contentEndY) {
                    w.render(gui, mouseX, mouseY, partialTick);
                }
            }
        }
        gui.disableScissor();

        for (GuiEventListener widget : children()) {
            if (widget instanceof Button) {
                // 跳过按钮（已在循环中渲染）
            }
        }

        super.render(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Per-species row state: the config id, the name shown, and the toggle value that the save
     * button writes back.
     */
    private static class SpeciesEntry {
        public final String id;
        public Component displayName;
        public boolean enabled;

        SpeciesEntry(String id, boolean enabled) {
            this.id = id;
            // Builds the translation key from the id with ':' replaced by '.', so an id "a:b" uses
            // "dragon_species.a.b"; if building the component throws, the raw id is shown instead.
            String key = "dragon_species." + id.replace(':', '.');
            try {
                this.displayName = Component.translatable(key);
            } catch (Exception e) {
                this.displayName = Component.literal(id);
            }
            this.enabled = enabled;
        }
    }
}
