package by.TeldeNex.pud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Lang.tr gives the language file's text with its arguments filled in. */
class LangTest {
    @Test
    void trFillsTheLanguageFilesTextAndKeepsAnUnknownKey() {
        assertEquals("Locked: 2 / 5", Lang.tr("pud.hud.lock.locked", 2, 5)); // "Locked: %s / %s"
        assertEquals("Update check failed", Lang.tr("pud.srv.err.failed"));
        // An unknown key comes back as the key itself, not null or an empty string.
        assertEquals("pud.no.such.key", Lang.tr("pud.no.such.key"));
    }
}
