package by.TeldeNex.pud.client;

import by.TeldeNex.pud.network.TargetScanResultPayload;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/**
 * Клиентский кеш результатов сканирования целей.
 */
public final class TargetScanClientCache {
    private TargetScanClientCache() { }

    /** Неизменяемый список: {@link #accept} заменяет его целиком. */
    private static volatile List<TargetScanResultPayload.Entry> entries = List.of();
    private static volatile long updatedAtMs = 0L;

    /** Хендлер кладёт результат с сервера. */
    public static void accept(List<TargetScanResultPayload.Entry> list) {
        // A null list becomes empty; the copy keeps later changes by the caller out of the cache,
        // and readers get it unchanged.
        entries = list != null ? List.copyOf(list) : List.of();
        updatedAtMs = System.currentTimeMillis();
    }

    public static List<TargetScanResultPayload.Entry> getEntries() { return entries; }

    public static long getUpdatedAtMs() { return updatedAtMs; }

    public static void clear() {
        entries = List.of();
        // Zero marks the cache as never updated.
        updatedAtMs = 0L;
    }

    /**
     * Отображаемое имя записи: {@code name} от сервера, если он задан, иначе описание
     * типа сущности из реестра; при неудаче — строка {@code typeId}.
     */
    public static String displayNameOf(TargetScanResultPayload.Entry e) {
        // An empty server name counts as absent.
        if (e.name() != null && !e.name().isEmpty()) return e.name();
        try {
            Identifier rl = Identifier.tryParse(e.typeId());
            if (rl != null) {
                // An id that parses but is not registered gives no type and falls back to the raw
                // typeId.
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(rl).map(Holder::value).orElse(null);
                if (type != null) {
                    return type.getDescription().getString();
                }
            }
        } catch (Throwable ignored) { }
        return e.typeId();
    }
}
