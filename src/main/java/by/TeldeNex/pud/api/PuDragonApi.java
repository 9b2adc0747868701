package by.TeldeNex.pud.api;

/**
 * Публичная Java API для аддонов — статические точки входа для работы с радиацией,
 * целеуказанием, управлением огнём и координатными хелперами. Методы фасадов перехватывают
 * сбои внутри PuDragon и возвращают безопасные значения ({@code 0} / {@code false} /
 * {@code null}).
 */
public final class PuDragonApi {
    /**
     * Version and id are compile-time constants, so addons that compile against them inline the
     * values.
     */
    public static final String API_VERSION = "0.1.2";
    public static final String MOD_ID = "pu_dragon";
    private PuDragonApi() {}

    /** Возвращает фасад радиации. */
    public static RadiationApi radiation() { return RadiationApi.INSTANCE; }
    /** Возвращает фасад таргетирования / фильтрации. */
    public static TargetingApi targeting() { return TargetingApi.INSTANCE; }
    /** Возвращает координатные хелперы. */
    public static CoordinateApi coordinates() { return CoordinateApi.INSTANCE; }
    /** Возвращает фасад fire-control. */
    public static FireControlApi fireControl() { return FireControlApi.INSTANCE; }
}
