/*
 * Turns one changelog string into coloured, wrapped display lines in init and shows a window of
 * them. scroll is the index of the first visible line and is kept within 0..maxScroll by scrollBy
 * and by the clamp after each rebuild. The panel size follows the screen size, so every resize
 * reruns init and changes the wrap width and the line count. Closing by Escape or onClose shows
 * the parent screen again.
 */
package by.TeldeNex.pud.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Read-only, scrollable view of the changelog text that ChangelogFetcher brings (CHANGELOG.md,
 * or its offline message). Markdown headings are coloured and list bullets drawn as dots.
 * Closing returns to the parent screen.
 */
public class ChangelogScreen extends Screen {

	private static final int BODY_TOP = 24;
	private static final int FOOTER = 18;
	private static final int LINE_H = 10;

	private final Screen parent;
	private final String text;
	private List<String> lines = List.of();
	private int scroll = 0;

	public ChangelogScreen(Screen parent, String text) {
		super(Component.translatable("gui.pud.changelog.title"));
		this.parent = parent;
		this.text = text;
	}

	/**
	 * Clamped to 200..360 with 6 px margins; a 300 px screen gives 288, and a 150 px screen still
	 * gets 200.
	 */
	private int panelW() { return Math.min(360, Math.max(200, this.width - 12)); }
	private int panelH() { return Math.min(240, Math.max(120, this.height - 12)); }
	private int left() { return (this.width - this.panelW()) / 2; }
	private int top() { return (this.height - this.panelH()) / 2; }
	/**
	 * The body lies between the title bar and the footer; a 240 px panel shows (240 - 24 - 18) /
	 * 10 = 19 lines, and never fewer than 1.
	 */
	private int visibleLines() { return Math.max(1, (this.panelH() - BODY_TOP - FOOTER) / LINE_H); }
	/**
	 * With 50 lines and 19 visible, the last start index is 31.
	 */
	private int maxScroll() { return Math.max(0, this.lines.size() - this.visibleLines()); }

	@Override
	protected void init() {
		super.init();
		// Wrapping depends on the panel width, so lines are rebuilt on every resize.
		List<String> out = new ArrayList<>();
		int maxW = this.panelW() - 20;
		// The -1 limit keeps trailing empty strings, so blank lines at the end survive.
		for (String raw : this.text.split("\\R", -1)) {
			String line = raw.replace("**", "").stripTrailing();
			String trimmed = line.strip();
			String prefix = "";
			// Counts the leading '#'; "## Fixes" is level 2, so it becomes gold bold "Fixes", and
			// level 3 or deeper turns yellow.
			if (trimmed.startsWith("#")) {
				int level = 0;
				while (level < trimmed.length() && trimmed.charAt(level) == '#') level++;
				prefix = level <= 2 ? "§6§l" : "§e";
				line = trimmed.substring(level).strip();
			} else if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
				line = "• " + trimmed.substring(2);
			}
			// The colour prefix goes on every wrapped piece, so continuation lines of a heading
			// keep its colour.
			for (String part : this.wrap(line, maxW)) out.add(prefix + part);
		}
		this.lines = out;
		// A wider panel can leave fewer lines, so the old scroll may now be out of range.
		this.scroll = Math.min(this.scroll, this.maxScroll());
	}

	/** Breaks a line at the last space that fits, or mid-word when a word alone is too wide. */
	private List<String> wrap(String line, int maxW) {
		List<String> out = new ArrayList<>();
		String rest = line;
		// Each pass removes at least one character, so the loop always ends.
		while (this.font.width(rest) > maxW) {
			String part = this.font.plainSubstrByWidth(rest, maxW);
			int space = part.lastIndexOf(' ');
			// A space at index 0 is ignored, since breaking there would give an empty piece.
			if (space > 0) part = part.substring(0, space);
			// When not even one character fits, one is taken anyway so the loop keeps moving.
			if (part.isEmpty()) part = rest.substring(0, 1);
			out.add(part);
			// Drops the space at the break so the next piece does not start with it.
			rest = rest.substring(part.length()).stripLeading();
		}
		out.add(rest);
		return out;
	}

	private void scrollBy(int delta) {
		this.scroll = Math.max(0, Math.min(this.maxScroll(), this.scroll + delta));
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Wheel up (positive) moves 3 lines toward the top; the event is always consumed.
		if (scrollY != 0) this.scrollBy(scrollY > 0 ? -3 : 3);
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		switch (event.key()) {
			case GLFW.GLFW_KEY_UP -> this.scrollBy(-1);
			case GLFW.GLFW_KEY_DOWN -> this.scrollBy(1);
			case GLFW.GLFW_KEY_PAGE_UP -> this.scrollBy(-this.visibleLines());
			case GLFW.GLFW_KEY_PAGE_DOWN -> this.scrollBy(this.visibleLines());
			case GLFW.GLFW_KEY_HOME -> this.scroll = 0;
			case GLFW.GLFW_KEY_END -> this.scroll = this.maxScroll();
			case GLFW.GLFW_KEY_ESCAPE -> this.onClose();
			// Other keys go to the base screen's handling.
			default -> { return super.keyPressed(event); }
		}
		return true;
	}

	@Override
	public void onClose() {
		// Goes back to the screen that opened this one instead of closing all screens.
		Minecraft.getInstance().setScreen(this.parent);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int x = this.left(), y = this.top(), w = this.panelW(), h = this.panelH();
		// Dims the world, then draws the panel body, a 16 px title bar and a 1 px accent line
		// under it.
		g.fill(0, 0, this.width, this.height, 0x99000000);
		g.fill(x, y, x + w, y + h, 0xF00A1418);
		g.fill(x, y, x + w, y + 16, 0xFF0C2A24);
		g.fill(x, y + 16, x + w, y + 17, 0xFF00E5A0);
		g.text(this.font, this.title.getString(), x + 8, y + 5, 0xFF00E5A0, true);

		int shown = this.visibleLines();
		if (this.lines.size() > shown) {
			// The counter is 1-based; with scroll 0, 19 shown and 50 lines it reads "1-19 / 50".
			// It appears only when the text overflows.
			String pos = (this.scroll + 1) + "-" + Math.min(this.lines.size(), this.scroll + shown) + " / " + this.lines.size();
			g.text(this.font, pos, x + w - 8 - this.font.width(pos), y + 5, 0xFF7FD8C4, true);
		}
		// Stops at the end of the list when the last page is not full.
		for (int i = 0; i < shown && this.scroll + i < this.lines.size(); i++) {
			g.text(this.font, this.lines.get(this.scroll + i), x + 10, y + BODY_TOP + i * LINE_H, 0xFFB8D8D0, false);
		}

		String hint = Component.translatable("gui.pud.changelog.hint").getString();
		// Centred in the footer, 14 px above the panel's bottom edge.
		g.text(this.font, hint, x + w / 2 - this.font.width(hint) / 2, y + h - 14, 0xFF7FA098, false);
	}
}
