package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.client.UpdateChecker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Modal popup with the changelog of the latest version and key-driven actions.
 *
 * <p>Keys:</p>
 * <ul>
 *   <li>{@code 1} — open the project page, dismiss temporarily</li>
 *   <li>{@code 2} — dismiss temporarily</li>
 *   <li>{@code 3} — skip this exact version</li>
 *   <li>{@code 4} — opt out of all future update notifications</li>
 *   <li>{@code 5} — open the feedback screen</li>
 *   <li>{@code ESC} — close this screen</li>
 * </ul>
 */
public class UpdatePromptScreen extends Screen {

    public UpdatePromptScreen() {
        super(Component.translatable("gui.pud.update.prompt.title"));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new UpdatePromptScreen());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key codes are GLFW values: 49 to 53 are the digit keys 1 to 5, and 256 is Escape.
        switch (event.key()) {
            // For key 1, the page is opened before dismissing so a failed open still falls back to
            // the clipboard; the screen then closes either way.
            case 49 -> { openUrl(UpdateChecker.getProjectPage()); UpdateChecker.dismissTemporary(); onClose(); }
            case 50 -> { UpdateChecker.dismissTemporary(); onClose(); }
            case 51 -> { UpdateChecker.skipThisVersion(); onClose(); }
            case 52 -> { UpdateChecker.disablePermanently(); onClose(); }
            // For key 5, the feedback screen replaces this one without any dismiss call, so the
            // update notice can still show again later.
            case 53 -> Minecraft.getInstance().setScreen(new FeedbackScreen());
            case 256 -> onClose();   // ESC
            default -> { return super.keyPressed(event); }
        }
        return true;
    }

    /**
     * Open the URL externally. If that fails, the URL is copied to the
     * clipboard instead and an overlay message tells the player about it.
     */
    static void openUrl(String url) {
        // The clipboard fallback runs only when the external open reports failure; any error while
        // copying is swallowed so this key press can never crash the client.
        if (FeedbackScreen.openExternal(url)) return;
        try {
            Minecraft.getInstance().keyboardHandler.setClipboard(url);
            Minecraft.getInstance().gui.setOverlayMessage(
                    Component.translatable("gui.pud.update.clipboard"), false);
        } catch (Throwable ignored) { }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int panelW = 300, panelH = 200;
        int x = (width - panelW) / 2, y = (height - panelH) / 2;
        g.fill(0, 0, width, height, 0x99000000);
        g.fill(x, y, x + panelW, y + panelH, 0xF00A1418);
        g.fill(x, y, x + panelW, y + 16, 0xFF20303C);
        g.fill(x, y + 16, x + panelW, y + 17, 0xFF00E5A0);
        g.text(font, Component.translatable("gui.pud.update.prompt.title").getString(),
                x + 8, y + 5, 0xFF00E5A0);

        g.text(font, Component.translatable("gui.pud.update.prompt.current",
                Pu_Dragon.getVersion(), UpdateChecker.getLatestVersion(),
                UpdateChecker.getUsedSource()).getString(), x + 8, y + 24, 0xFFFFFFFF);

        int ty = y + 40;
        for (String line : UpdateChecker.getChangelog()) {
            // Changelog lines stop 60 pixels above the panel bottom so they never overlap the
            // action lines that start at panelH - 42; extra lines are silently dropped.
            if (ty > y + panelH - 60) break;
            g.text(font, line, x + 8, ty, 0xFFB8D8D0);
            ty += 11;
        }

        int by1 = y + panelH - 42;
        g.text(font, Component.translatable("gui.pud.update.prompt.actions1").getString(),
                x + 8, by1, 0xFFFFC845);
        g.text(font, Component.translatable("gui.pud.update.prompt.actions2").getString(),
                x + 8, by1 + 12, 0xFFFFC845);
        g.text(font, Component.translatable("gui.pud.update.prompt.actions3").getString(),
                x + 8, by1 + 24, 0xFF7FA098);
    }
}
