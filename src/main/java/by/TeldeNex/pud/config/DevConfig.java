package by.TeldeNex.pud.config;

/**
 * Internal developer gates. All switches are off.
 */
public final class DevConfig {

    /** Master switch for internal-only commands and diagnostics. */
    public static final boolean ENABLED = false;

    /** Effect test commands. */
    public static final boolean EFFECT_TEST_COMMANDS = false;

    /** Overload debug commands. */
    public static final boolean OVERLOAD_DEBUG_COMMANDS = false;

    /** Particle test commands. */
    public static final boolean PARTICLE_TEST_COMMANDS = false;

    /** Skill debug commands. */
    public static final boolean SKILL_DEBUG_COMMANDS = false;

    /** Radiation management commands. */
    public static final boolean RADIATION_MANAGEMENT_COMMANDS = false;

    /** Debug info command. */
    public static final boolean DEBUG_INFO_COMMAND = false;

    /** Optional verbose dev logs. */
    public static final boolean VERBOSE_LOGGING = false;

    /** Source inspection. */
    public static final boolean SOURCE_INSPECT_ENABLED = false;

    /**
     * Holds only constants and is not meant to be created.
     */
    private DevConfig() {
    }

    public static boolean isDevMode() {
        return ENABLED;
    }

    /**
     * A feature flag only counts when the master ENABLED switch is also on. With ENABLED false,
     * this always returns false.
     */
    public static boolean isFeatureEnabled(boolean featureFlag) {
        return ENABLED && featureFlag;
    }
}
