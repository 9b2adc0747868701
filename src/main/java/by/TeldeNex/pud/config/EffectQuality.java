/*
 * Three quality levels, each pairing a number with a display name; fromLevel turns a stored number
 * back into a constant.
 */
package by.TeldeNex.pud.config;

import net.minecraft.network.chat.Component;

/**
 * 特效质量等级。
 * 三级选项：低 / 中 / 高。
 */
public enum EffectQuality {
    /**
     * The names are looked up once, when the enum is initialized.
     */
    LOW(0, Component.translatable("cmd.pud.text.219").getString()),
    MEDIUM(1, Component.translatable("cmd.pud.text.220").getString()),
    HIGH(2, Component.translatable("cmd.pud.text.221").getString());

    public final int level;
    public final String displayName;

    EffectQuality(int level, String displayName) {
        this.level = level;
        this.displayName = displayName;
    }

    // ---- 便捷解析 ----

    public static EffectQuality fromLevel(int level) {
        for (EffectQuality q : values()) if (q.level == level) return q;
        // Unknown numbers, such as 5 or -1, fall back to MEDIUM instead of failing.
        return MEDIUM;
    }

    @Override
    public String toString() { return displayName; }
}
