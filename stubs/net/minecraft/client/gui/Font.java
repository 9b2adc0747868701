// Stand-in for Minecraft's Font: fixed-width metrics (6 px per visible character, § codes take no width, line height 9); draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§' && i < text.length()) { i += Character.charCount(text.codePointAt(i)); continue; }
            w += CHAR_WIDTH;
        }
        return w;
    }

    public int width(Component text) { return width(text.getString()); }

    /** Longest prefix of text that fits into maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0, i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '§' && i + n < text.length()) { i += n + Character.charCount(text.codePointAt(i + n)); continue; }
            if (w + CHAR_WIDTH > maxWidth) break;
            w += CHAR_WIDTH;
            i += n;
        }
        return text.substring(0, i);
    }

    /** The visible characters of text, with § formatting codes removed. */
    static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }
}
