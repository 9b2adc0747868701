// Stand-in for Minecraft's ChatFormatting: the colours and formats the mod names, each with its § code.
package net.minecraft;

public enum ChatFormatting {
    GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), UNDERLINE('n'), ITALIC('o');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
