/*
 * Pause screen that serves as a hub. One button opens PuDragonSettingsScreen with argument 0 and
 * another opens it with 5, each passing this screen as the parent, and a close button returns to
 * the screen that opened this one. Drawing goes through extractRenderState, which paints a
 * backdrop, a border, a single-player or multiplayer badge, two headings and the GPU summary
 * before the widgets.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.client.GpuInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 钚龙主界面。
 * 提供内容配置面板与服务器设置的入口。
 *
 * 客户端限定。
 */
public class PuDragonHomeScreen extends Screen {

    private final Screen parent;

    public PuDragonHomeScreen(Screen parent) {
        super(Component.translatable("gui.pud.home.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        clearWidgets();

        int cx = this.width / 2;
        int cy = this.height / 2;
        // Read once per init(), so the server button's label only follows the current mode after
        // the screen is rebuilt; the badge in extractRenderState re-reads the mode every frame.
        boolean sp = Minecraft.getInstance().hasSingleplayerServer();

        // 内容配置按钮（居中大按钮）
        addRenderableWidget(Button.builder(
                        Component.literal("§b").append(Component.translatable("gui.pud.text.6")),
                        btn -> Minecraft.getInstance().setScreen(
                                new PuDragonSettingsScreen(this, 0)))
                .bounds(cx - 130, cy - 46, 260, 24).build());

        // 服务器设置按钮
        addRenderableWidget(Button.builder(
                        Component.literal(sp ? "§6◆ 服务器设置（本地可编辑/实时应用）"
                                : "§6◆ 服务器设置（管理员可编辑/实时应用）"),
                        btn -> Minecraft.getInstance().setScreen(
                                new PuDragonSettingsScreen(this, 5)))
                .bounds(cx - 130, cy - 8, 260, 24).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.pud.close"),
                        btn -> Minecraft.getInstance().setScreen(this.parent))
                .bounds(cx - 50, cy + 50, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(0, 0, this.width, this.height, 0xCC0A0A1A);

        int border = 0xFF66AAFF;
        gui.fill(0, 0, this.width, 1, border);
        gui.fill(0, this.height - 1, this.width, this.height, border);
        gui.fill(0, 0, 1, this.height, border);
        gui.fill(this.width - 1, 0, this.width, this.height, border);

        // 模式标签（左上角）
        boolean sp = Minecraft.getInstance().hasSingleplayerServer();
        // The badge box runs from x 8 to 8 + text width + 10, with the text at x 13, leaving 5 px
        // on each side; a 60 px label gives a box from 8 to 78.
        String modeText = sp ? "§a● 单人模式" : "§c● 多人模式";
        int modeW = this.font.width(modeText);
        gui.fill(8, 4, 8 + modeW + 10, 18, sp ? 0x3322AA22 : 0x33AA2222);
        gui.text(this.font, modeText, 13, 6, sp ? 0xFF88FF88 : 0xFFFF8888, true);

        gui.centeredText(this.font,
                Component.literal("§l").append(Component.translatable("gui.pud.text.7")),
                this.width / 2, 44, 0xFF66AAFF);

        gui.centeredText(this.font,
                Component.literal("§7").append(Component.translatable("gui.pud.text.8")),
                this.width / 2, 64, 0xFF888888);

        // GPU信息显示（底部）
        String gpuText = GpuInfo.getSummary();
        // Centered 22 px above the bottom edge.
        gui.centeredText(this.font, gpuText, this.width / 2, this.height - 22, 0xFFAAAAAA);

        // Called last so the buttons are drawn over the backdrop and labels.
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning true marks this as a pause screen, which pauses a single-player game while it
        // is open.
        return true;
    }
}
