package by.TeldeNex.pud.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Регистрация оружейных скиллов для системы управления огнём.
 * Аддоны вызывают {@link #register} в любое время — сохраняется по {@code skillId}.
 */
public final class FireControlApi {
    static final FireControlApi INSTANCE = new FireControlApi();
    private FireControlApi() {}

    /**
     * Дескриптор оружейного слота. {@code availabilityCheck} получает (игрок, целевая сущность)
     * и возвращает true, если из слота можно стрелять.
     */
    public static final class Entry {
        public final String skillId;
        public final String translationKey;
        public final double maxRange;
        public final int cooldownTicks;
        public final BiPredicate<Object, Object> availabilityCheck;
        Entry(String skillId, String translationKey, double maxRange, int cooldownTicks,
              BiPredicate<Object, Object> availabilityCheck) {
            this.skillId = skillId; this.translationKey = translationKey;
            this.maxRange = maxRange; this.cooldownTicks = cooldownTicks;
            this.availabilityCheck = availabilityCheck;
        }
    }

    /**
     * The map is static and unsynchronized, shared by every caller; LinkedHashMap keeps
     * registration order for all().
     */
    private static final Map<String, Entry> REGISTRY = new LinkedHashMap<>();

    /** Зарегистрировать / переопределить скилл оружия. Идемпотентно. */
    public void register(String skillId, String translationKey, double maxRange, int cooldownTicks) {
        // Registering without a predicate leaves fire control to the range check alone.
        register(skillId, translationKey, maxRange, cooldownTicks, null);
    }

    /** Зарегистрировать с предикатом доступности. Пустой или {@code null} skillId игнорируется. */
    public void register(String skillId, String translationKey, double maxRange, int cooldownTicks, BiPredicate<Object, Object> availabilityCheck) {
        // Null or empty ids are dropped silently, with no error.
        if (skillId == null || skillId.isEmpty()) return;
        // Putting under an existing id replaces the whole entry, including its predicate.
        REGISTRY.put(skillId, new Entry(skillId, translationKey, maxRange, cooldownTicks, availabilityCheck));
    }

    /** Убрать оружейный слот из реестра. */
    public void unregister(String skillId) { if (skillId != null) REGISTRY.remove(skillId); }

    /** {@code true}, если {@code skillId} уже зарегистрирован как оружие. */
    public boolean isRegistered(String skillId) { return skillId != null && REGISTRY.containsKey(skillId); }

    /** Получить дескриптор оружия целиком или {@code null}. */
    public Entry get(String skillId) { return skillId == null ? null : REGISTRY.get(skillId); }

    /** Все активные оружейные слоты (неизменяемая копия). */
    public Map<String, Entry> all() { return Collections.unmodifiableMap(new LinkedHashMap<>(REGISTRY)); }

    /**
     * Проверить, можно ли стрелять из {@code skillId} с {@code player} по {@code target} на
     * {@code distance}. Рассматривает дальность и availabilityCheck (ошибка в нём даёт
     * {@code false}). {@code false}, если слот не зарегистрирован.
     */
    public boolean canFire(String skillId, Object player, Object target, double distance) {
        Entry e = get(skillId);
        if (e == null) return false;
        // The limit is inclusive: distance equal to maxRange still passes.
        if (distance > e.maxRange) return false;
        if (e.availabilityCheck != null) {
            // Any throwable from addon code, errors included, is taken as "cannot fire".
            try { return e.availabilityCheck.test(player, target); } catch (Throwable ignored) { return false; }
        }
        return true;
    }
}
