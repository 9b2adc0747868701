/*
 * Shows a paged, read-only guide, with each page's title and body read from translation keys built
 * from a PAGES entry. The panel size follows the window within fixed bounds. Every layout helper
 * recomputes from the current width and height, so hit tests and drawing agree after a resize.
 * Clicks, scrolling and the arrow, Home and End keys move the single page index, which stays
 * within 0..PAGES.length-1. On each frame the body is translated, split into paragraphs, wrapped
 * by measured character width, and its line spacing tightened to fit the panel.
 */
package by.TeldeNex.pud.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Read-only guide book - page content comes from lang keys gui.pud.guide.pageN.title/body. */
public class GuideBookScreen extends Screen {

	/** Lang key segment of each page, in reading order. */
	private static final String[] PAGES = {
		"page1", "page2", "page3", "page4", "page5", "page6", "page7", "page8", "page9", "page10", "page11", "page12", "page13",
		"page14", "page15", "page16", "page17"
	};
	private static final int MAX_W = 344;
	private static final int MAX_H = 212;
	/**
	 * The body area is panelH() minus BODY_TOP and FOOTER, that is 60 px less than the panel
	 * height. The footer strip holds the arrows and the hint.
	 */
	private static final int BODY_TOP = 40;
	private static final int FOOTER = 20;

	/**
	 * Zero-based index into PAGES; it is shown to the player as page+1.
	 */
	private int page = 0;

	public static void open() {
		Minecraft.getInstance().setScreen(new GuideBookScreen());
	}

	public GuideBookScreen() {
		super(Component.translatable("gui.pud.guide.title"));
	}

	private static String tr(String key) {
		return Component.translatable(key).getString();
	}

	/** Responsive panel size so it fits small windows. */
	private int panelW() {
		// Window width minus 12 is clamped to 200..344: width 300 gives 288. Width 150 gives 200,
		// which is wider than the window, so left() becomes -25. Height works the same way within
		// 150..212.
		return Math.min(MAX_W, Math.max(200, this.width - 12));
	}

	private int panelH() {
		return Math.min(MAX_H, Math.max(150, this.height - 12));
	}

	private int left() {
		return (this.width - this.panelW()) / 2;
	}

	private int top() {
		return (this.height - this.panelH()) / 2;
	}

	private void nextPage() {
		// Stops at the last page instead of wrapping around; prevPage likewise stops at page 0.
		if (this.page < PAGES.length - 1) this.page++;
	}

	private void prevPage() {
		if (this.page > 0) this.page--;
	}

	/** Char-wrap that never leaves a line-leading closing punctuation. */
	private List<String> wrap(String text, int maxWidth) {
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// '§' and the character after it are copied together and add no width, so a formatting
			// code never splits across lines. A '§' at the very end of the text is measured like
			// any other char.
			if (c == '§' && i + 1 < text.length()) { // keep colour codes atomic
				line.append(c).append(text.charAt(i + 1));
				i++;
				continue;
			}
			int cw = this.font.width(String.valueOf(c));
			// A break happens only when this char would overflow, the line is not empty, and the
			// char is not in the closing-punctuation set. Such punctuation is appended even past
			// maxWidth. A char wider than maxWidth still gets a line of its own, because the line
			// is empty when it arrives.
			if (w + cw > maxWidth && line.length() > 0 && "，。、）】」』！？；：,.!)".indexOf(c) < 0) {
				out.add(line.toString());
				line.setLength(0);
				w = 0;
				// The space that caused the break is dropped rather than carried onto the new
				// line.
				if (c == ' ') continue; // don't start a line with a space
			}
			line.append(c);
			w += cw;
		}
		if (line.length() > 0) out.add(line.toString());
		return out;
	}

	/** Wraps the page body's ';'-separated paragraphs into a flat line list. */
	private List<String> bodyLines() {
		List<String> out = new ArrayList<>();
		String body = tr("gui.pud.guide." + PAGES[this.page] + ".body");
		// Each paragraph starts a new line. Empty pieces from ";;" are skipped, so no blank lines
		// appear. The width of panelW()-20 matches the 10 px indent on each side.
		for (String para : body.split(";")) {
			if (!para.isEmpty()) out.addAll(this.wrap(para, this.panelW() - 20));
		}
		return out;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();
		int x = this.left(), y = this.top(), w = this.panelW(), h = this.panelH();
		// Left-click inside the panel: the left third goes back and the rest goes forward. With
		// w=344 the boundary is x+114.
		if (event.button() == 0 && my >= y && my <= y + h && mx >= x && mx <= x + w) {
			if (mx < x + w / 3) this.prevPage();
			else this.nextPage();
			return true;
		}
		// The right button goes back wherever it is clicked, inside or outside the panel.
		if (event.button() == 1) { // right-click anywhere = previous page
			this.prevPage();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Scrolling up goes back and scrolling down goes forward. It always returns true, so a
		// zero scroll delta is consumed too.
		if (scrollY > 0) this.prevPage();
		else if (scrollY < 0) this.nextPage();
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();
		if (keyCode == GLFW.GLFW_KEY_LEFT) {
			this.prevPage();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_RIGHT) {
			this.nextPage();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_HOME) {
			this.page = 0;
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_END) {
			this.page = PAGES.length - 1;
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int x = this.left(), y = this.top(), w = this.panelW(), h = this.panelH();
		g.fill(0, 0, this.width, this.height, 0x99000000);
		g.fill(x, y, x + w, y + h, 0xF00A1418);
		g.fill(x, y, x + w, y + 16, 0xFF0C2A24);
		g.fill(x, y + 16, x + w, y + 17, 0xFF00E5A0);

		g.text(this.font, tr("gui.pud.guide.title"), x + 8, y + 5, 0xFF00E5A0, true);
		String num = (this.page + 1) + " / " + PAGES.length;
		// The counter is right-aligned 8 px in from the panel's right edge.
		g.text(this.font, num, x + w - 8 - this.font.width(num), y + 5, 0xFF7FD8C4, true);

		g.text(this.font, tr("gui.pud.guide." + PAGES[this.page] + ".title"), x + 10, y + 21, 0xFFFFFFFF, true);
		g.fill(x + 8, y + 31, x + w - 8, y + 32, 0x3300E5A0);

		List<String> lines = this.bodyLines();
		int area = h - BODY_TOP - FOOTER;
		int step = 10;
		// Spacing is 10 px unless the lines overflow the area; then it shrinks to area/lines, but
		// never below 9. For example, h=150 gives area 90, and 12 lines compute 7, clamped to 9.
		// The loop then stops before any line whose bottom would enter the footer, so the
		// remaining lines are not drawn.
		if (lines.size() * step > area) step = Math.max(9, area / Math.max(1, lines.size()));
		for (int i = 0, ty = y + BODY_TOP; i < lines.size() && ty + 9 <= y + h - FOOTER; i++, ty += step) {
			g.text(this.font, lines.get(i), x + 10, ty, 0xFFB8D8D0, false);
		}

		// Only the mouse x is tested, against the same one-third boundary as mouseClicked, so the
		// brighter arrow is the direction a click would move.
		boolean hoverPrev = mouseX < x + w / 3;
		g.text(this.font, "◀", x + 12, y + h - 16, hoverPrev ? 0xFF00E5A0 : 0xFF3E6B62, true);
		g.text(this.font, "▶", x + w - 22, y + h - 16, hoverPrev ? 0xFF3E6B62 : 0xFF00E5A0, true);
		String hint = tr("gui.pud.guide.hint");
		g.text(this.font, hint, x + w / 2 - this.font.width(hint) / 2, y + h - 16, 0xFF7FA098, false);
	}
}
