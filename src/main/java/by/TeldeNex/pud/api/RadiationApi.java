package by.TeldeNex.pud.api;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Стабильный API радиации. Читает и мутирует те же источники, которыми пользуется мод.
 */
public final class RadiationApi {
    static final RadiationApi INSTANCE = new RadiationApi();
    private RadiationApi() {}

    /** Текущий уровень радиации игрока ({@code 0} при отсутствии). */
    public int getRadiation(Player player) {
        if (player == null) return 0;
        try { return RadiationManager.getRadiationLevel(player); } catch (Throwable t) { return 0; }
    }

    /** Записать уровень радиации игрока (ограничен диапазоном 0..{@link #MAX_RADIATION}). */
    public void setRadiation(ServerPlayer player, int value) {
        if (player == null) return;
        // Clamping happens here too, so direct callers can't store a value outside
        // 0..MAX_RADIATION.
        try { RadiationManager.setRadiationLevel(player, Math.max(0, Math.min(MAX_RADIATION, value))); } catch (Throwable t) { }
    }

    /** Увеличить (отрицательное значение — снизить) радиацию. Возвращает новый уровень. */
    public int addRadiation(ServerPlayer player, int delta) {
        if (player == null) return 0;
        // Read and write are separate calls, so updates made in between by other code can be lost.
        int cur = getRadiation(player);
        // Example: cur 95 with delta 20 gives 100, and cur 5 with delta -20 gives 0.
        int next = Math.max(0, Math.min(MAX_RADIATION, cur + delta));
        // The returned value is what was requested; if the write throws, it is swallowed and the
        // stored level may differ.
        setRadiation(player, next);
        return next;
    }

    /**
     * Комбинированная амбиент-радиация, действующая на игрока: {@code max}
     * чанкового значения, сканированного радиоактивного блока и радиоактивного
     * предмета инвентаря.
     */
    public int getAmbientRadiation(Player player) {
        if (player == null) return 0;
        try {
            int chunk = RadiationChunkHandler.getChunkRadiationForPlayer(player);
            int block = 0, inv = 0;
            // Block and inventory scans need a ServerPlayer; on a client-side Player only the
            // chunk value counts.
            if (player instanceof ServerPlayer sp) {
                block = Math.max(0, PlutoniumDragonEvents.scanBlockRadiationForPlayer(sp));
                inv = Math.max(0, PlutoniumDragonEvents.scanInventoryRadiationForPlayer(sp));
            }
            // The sources are combined by maximum, not by sum; chunk 20, block 6, inventory 10
            // gives 20.
            return Math.max(chunk, Math.max(block, inv));
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Значение радиации чанка в позиции. Возвращает 0, если данные недоступны. */
    public int getChunkRadiationAt(Entity entity, BlockPos pos) {
        if (entity == null || pos == null) return 0;
        try { return RadiationChunkHandler.getChunkRadiationAt(entity, pos); } catch (Throwable t) { return 0; }
    }

    /** Значение радиации, объявленное для предмета (не меньше 0). */
    public int getItemRadiation(Item item) {
        if (item == null) return 0;
        try { return Math.max(0, PlutoniumDragonEvents.getRadiationValue(item)); } catch (Throwable t) { return 0; }
    }

    /** Значение радиации, объявленное для стека (см. {@link #getItemRadiation(Item)}). */
    public int getStackRadiation(ItemStack stack) {
        // Only the item type counts, so stack size does not change the value.
        return stack == null ? 0 : getItemRadiation(stack.getItem());
    }

    /** {@code true}, если игрок является Plutonium Dragon. */
    public boolean isPlutoniumDragon(Player player) {
        if (player == null) return false;
        try { return PlutoniumDragonEvents.isPlutoniumDragon(player); } catch (Throwable t) { return false; }
    }

    /**
     * Both the clamps and the monitor's threshold limit use 100 as the top.
     */
    public static final int MAX_RADIATION = 100;
}
