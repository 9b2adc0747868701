// Stand-in for Minecraft's Component: chat text (literal or translatable with args) whose getString() resolves it.
package net.minecraft.network.chat;

public interface Component extends com.mojang.brigadier.Message {
    /** The plain text: own contents followed by the siblings' text, translations resolved. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }
}
