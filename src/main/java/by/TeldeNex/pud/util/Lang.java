package by.TeldeNex.pud.util;

import net.minecraft.network.chat.Component;

/**
 * Translated text as a plain String, usable on the server (also off the main thread) as well as
 * on the client: it resolves through the language table loaded from the mod's lang file.
 */
public final class Lang {

    private Lang() {}

    public static String tr(String key, Object... args) {
        // Outside a loaded language, or for a key with no entry, the key itself is returned.
        return Component.translatable(key, args).getString();
    }
}
