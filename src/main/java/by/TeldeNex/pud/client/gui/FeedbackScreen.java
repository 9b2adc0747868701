/*
 * Shows a fixed 320×200 panel centred in the window, listing the label/URL pairs from
 * UpdateChecker.feedbackLinks() (index 0 is the label, index 1 the target). A row is picked by
 * left-clicking it or pressing its number key, and both routes end in activate. That method opens
 * the target, or copies it to the clipboard, and records a status message. The render pass draws
 * that message until the next one replaces it. Hit-testing and drawing both place rows through
 * rowY, so the highlighted row is the one a click would pick.
 */
package by.TeldeNex.pud.client.gui;

import by.TeldeNex.pud.client.UpdateChecker;

import java.awt.Desktop;
import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/** Simple in-game feedback screen showing contact links. */
public class FeedbackScreen extends Screen {

	private static final int W = 320;
	private static final int H = 200;
	private static final int ROW_H = 14;

	public FeedbackScreen() {
		super(Component.translatable("gui.pud.feedback.title"));
	}

	private int left() { return (this.width - W) / 2; }
	private int top() { return (this.height - H) / 2; }
	/**
	 * Rows start 26 px below the panel top and are ROW_H apart, so row 2 sits at top()+54.
	 */
	private int rowY(int index) { return this.top() + 26 + index * ROW_H; }

	/**
	 * While empty, no status strip is drawn. showStatus turns the component into a plain string
	 * when it is called, not on each frame.
	 */
	private String status = "";
	private int statusColor = 0xFF00E5A0;

	private void showStatus(Component text, int color) {
		this.status = text.getString();
		this.statusColor = color;
	}

	/**
	 * Text up to 44 chars is left unchanged. Longer text keeps its first 43 chars plus "...", so a
	 * 50-char status becomes 46 chars.
	 */
	private static String shorten(String text) {
		if (text.length() <= 44) return text;
		return text.substring(0, 43) + "...";
	}

	/** Index of the link row under the cursor, or -1 when none. */
	private int rowAt(double mx, double my) {
		String[][] links = UpdateChecker.feedbackLinks();
		for (int i = 0; i < links.length; i++) {
			int y = this.rowY(i);
			// The hit box spans the panel width minus 6 px on each side and runs from 2 px above
			// the row's y to 11 px below it. The link list is fetched on each call.
			if (mx >= this.left() + 6 && mx <= this.left() + W - 6 && my >= y - 2 && my <= y + 11) return i;
		}
		return -1;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button selects a row. Other buttons, and clicks that miss every row, go to
		// the base Screen.
		if (event.button() == 0) {
			int idx = this.rowAt(event.x(), event.y());
			if (idx >= 0) {
				this.activate(idx);
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		// GLFW codes for keys 1 to 9 are consecutive, so key 3 gives idx 2. Keys with lower codes
		// give a negative idx and are rejected.
		int idx = keyCode - GLFW.GLFW_KEY_1; // number keys 1..N pick a link
		if (idx >= 0 && idx < UpdateChecker.feedbackLinks().length) {
			this.activate(idx);
			return true;
		}
		return super.keyPressed(event);
	}

	private void activate(int idx) {
		String[][] links = UpdateChecker.feedbackLinks();
		// Both the click path and the key path reach here, so the index is checked against the
		// current list once more.
		if (idx < 0 || idx >= links.length) return;
		String label = links[idx][0];
		String url = links[idx][1];
		Minecraft mc = Minecraft.getInstance();
		if (url == null || url.isBlank()) {
			this.showStatus(Component.translatable("gui.pud.feedback.no_channel"), 0xFFFF9A6C);
			return;
		}
		// Only a non-empty string made entirely of digits takes this branch.
		if (url.matches("\\d+")) {
			// A bare number is a QQ group: copy it and open the QQ group site.
			openExternal("https://qun.qq.com/");
			try { mc.keyboardHandler.setClipboard(url); } catch (Throwable ignored) {}
			this.showStatus(Component.translatable("gui.pud.feedback.qq_hint", url), 0xFF66FFE0);
			return;
		}
		if (openExternal(url)) {
			this.showStatus(Component.translatable("gui.pud.feedback.opened", label), 0xFF66FFE0);
		} else {
			// Reached when both openers threw. Clipboard failures are swallowed, so the clipboard
			// status shows even if the copy itself failed.
			try { mc.keyboardHandler.setClipboard(url); } catch (Throwable ignored) {}
			this.showStatus(Component.translatable("gui.pud.update.clipboard"), 0xFFC8C8C8);
		}
	}

	/** Best-effort: ask the platform to open the URI, fall back to AWT, report success. */
	static boolean openExternal(String uri) {
		// The game's platform opener is tried first. Any Throwable, including a URISyntaxException
		// from new URI or a failure of AWT Desktop, falls through. The result only reports whether
		// one of the calls returned without throwing.
		try {
			Util.getPlatform().openUri(uri);
			return true;
		} catch (Throwable ignored) {
		}
		try {
			Desktop.getDesktop().browse(new URI(uri));
			return true;
		} catch (Throwable ignored) {
		}
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int x = this.left();
		int y = this.top();
		// Fills run in order: full-screen dim, panel body, header bar, then the divider line under
		// the header. Text is drawn after the fills so it sits on top of them.
		g.fill(0, 0, this.width, this.height, 0x99000000);
		g.fill(x, y, x + W, y + H, 0xF00A1418);
		g.fill(x, y, x + W, y + 16, 0xFF20303C);
		g.fill(x, y + 16, x + W, y + 17, 0xFF00E5A0);

		g.text(this.font, Component.translatable("gui.pud.feedback.title").getString(), x + 8, y + 5, 0xFF00E5A0, true);

		int hover = this.rowAt(mouseX, mouseY);
		String[][] links = UpdateChecker.feedbackLinks();
		for (int i = 0; i < links.length; i++) {
			int ty = this.rowY(i);
			if (i == hover) g.fill(x + 4, ty - 3, x + W - 4, ty + 11, 0x3320FFC0);
			int color = i == hover ? 0xFF00E5A0 : 0xFFE8FFF8;
			g.text(this.font, "[" + (i + 1) + "] " + links[i][0], x + 10, ty, color, false);
		}

		// The status strip sits just above the hint line at the bottom of the panel.
		if (!this.status.isEmpty()) {
			g.fill(x + 4, y + H - 34, x + W - 4, y + H - 21, 0x6616A07A);
			g.text(this.font, shorten(this.status), x + 8, y + H - 31, this.statusColor, false);
		}
		g.text(this.font, Component.translatable("gui.pud.feedback.hint").getString(), x + 8, y + H - 18, 0xFF7FA098, false);
	}
}
