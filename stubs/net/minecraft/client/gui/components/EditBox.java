// Stand-in for Minecraft's EditBox: a one-line text field with value, cursor, max length and hint; typing inserts at the cursor, editing keys move/delete.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Single-line text field whose value, cursor and length limit change only through typed
 * characters, six editing keys, clicks and the setters; unlike Minecraft's EditBox it keeps no
 * selection, editable flag or scroll offset, draws no cursor and always shows the text from its
 * start.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (text == null) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) { value = value.substring(0, max); cursor = Math.min(cursor, max); }
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setVisible(boolean visible) { this.visible = visible; }

    /** Inserts text at the cursor, dropping control characters and '§', keeping within the max length. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c >= 32 && c != 127 && c != '§').forEach(clean::appendCodePoint);
        String add = clean.toString();
        int room = maxLength - value.length();
        if (room <= 0 || add.isEmpty()) return;
        if (add.length() > room) add = add.substring(0, room);
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursor, cursor + count)), to = Math.min(value.length(), Math.max(cursor, cursor + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
    }

    private boolean canConsumeInput() { return visible && isFocused(); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int cp = event.codepoint();
        if (cp < 32 || cp == 127 || cp == '§') return false;
        insertText(new String(Character.toChars(cp)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Modifier bits are ignored, so Ctrl shortcuts such as select-all, copy and paste, which
        // Minecraft's EditBox handles, reach the default branch and return false.
        switch (event.key()) {
            case 259 -> deleteChars(-1);                                  // Backspace
            case 261 -> deleteChars(1);                                   // Delete
            case 263 -> cursor = Math.max(0, cursor - 1);                 // Left
            case 262 -> cursor = Math.min(value.length(), cursor + 1);    // Right
            case 268 -> cursor = 0;                                       // Home
            case 269 -> cursor = value.length();                          // End
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = bordered ? getX() + 4 : getX();
        cursor = font.plainSubstrByWidth(value, (int) event.x() - textX).length();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            String sprite = isFocused() ? "widget/text_field_highlighted" : "widget/text_field";
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("minecraft", sprite), getX(), getY(), getWidth(), getHeight());
        }
        int tx = bordered ? getX() + 4 : getX(), ty = bordered ? getY() + (getHeight() - 8) / 2 : getY();
        int inner = bordered ? getWidth() - 8 : getWidth();
        if (!value.isEmpty()) g.text(font, font.plainSubstrByWidth(value, inner), tx, ty, 0xFFE0E0E0, true);
        else if (hint != null && !isFocused()) g.text(font, hint, tx, ty, 0xFF707070, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
