/*
 * Turns client config levels into effect scales and counts: particle density multipliers, laser
 * segment counts, magic circle speed and glow, render distance and explosion complexity. Each
 * method reads its config field at call time, so a changed setting applies on the next call.
 */
package by.TeldeNex.pud.config;

/**
 * 统一 FX 密度/分段查询工具。
 */
public final class FxQuality {
    private FxQuality() {}

    public static double particles() {
        // Any value other than 0 or 1 gets the full multiplier.
        return switch (ModConfigClient.particleDensityMultiplier) {
            case 0 -> 0.35; // LOW
            case 1 -> 0.7;  // MEDIUM
            default -> 1.0; // HIGH
        };
    }

    public static int n(int base) {
        int scaled = (int) Math.round(base * particles());
        // The floor of 1 keeps small effects visible: n(1) on LOW gives round(0.35) = 0, raised to
        // 1, and n(10) gives round(3.5) = 4.
        return Math.max(1, scaled);
    }

    public static double nukeParticles() {
        // Unlike particles(), this scale has a fourth level, 3, above 1.0; for example nn(10) is
        // 12 there and 4 on LOW.
        return switch (ModConfigClient.effectQualityNuclearDensity) {
            case 0 -> 0.4; // LOW
            case 1 -> 0.6; // MID
            case 3 -> 1.2; // ULTIMATE
            default -> 1.0; // HIGH
        };
    }

    public static int nn(int base) {
        int scaled = (int) Math.round(base * nukeParticles());
        return Math.max(1, scaled);
    }

    public static int laserSegs() {
        return switch (ModConfigClient.effectQualityLaser) {
            case 0 -> 3; // LOW
            case 1 -> 5; // MEDIUM
            case 3 -> 8; // ULTIMATE
            default -> 6; // HIGH
        };
    }

    public static int laserSpiralSegs() {
        return switch (ModConfigClient.effectQualityLaser) {
            case 0 -> 8;
            case 1 -> 10;
            case 3 -> 16;
            default -> 12;
        };
    }

    public static float circleSpeed() {
        return switch (ModConfigClient.effectQualityMagicCircleSpeed) {
            case 0 -> 0.4f; // LOW
            case 1 -> 0.7f; // MEDIUM
            case 3 -> 1.8f; // ULTIMATE
            default -> 1.0f; // HIGH
        };
    }

    public static float circleGlow() {
        return switch (ModConfigClient.effectQualityMagicCircleGlow) {
            case 0 -> 0.55f; // LOW
            case 1 -> 0.8f;  // MEDIUM
            case 3 -> 1.35f; // ULTIMATE
            default -> 1.0f; // HIGH
        };
    }

    public static double renderDistance() {
        return switch (ModConfigClient.effectRenderDistance) {
            case 0 -> 24.0; // CLOSE
            case 1 -> 48.0; // MID
            default -> 80.0; // FAR
        };
    }

    public static int boomComplexity() {
        // Clamped to 0..2, so a stored 5 returns 2 and -1 returns 0.
        return Math.max(0, Math.min(2, ModConfigClient.explosionEffectComplexity));
    }
}
