package by.TeldeNex.pud.mixin;

import by.TeldeNex.pud.client.gui.PuDragonSettingsScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Добавляет кнопку настроек на главный экран для быстрого доступа к настройкам.
 * Место кнопки определяется во время init() экрана, чтобы избежать перекрытия
 * существующих виджетов.
 */
@Mixin(TitleScreen.class)
public class TitleScreenMixin {

    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 16;
    private static final int PREFERRED_X_OFFSET = 10;
    private static final int PREFERRED_Y_OFFSET = 10;

    /**
     * Добавляет кнопку настроек после инициализации остальных виджетов.
     *
     * @param ci информация о обратном вызове
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void puDragon$addSettingsButton(CallbackInfo ci) {
        // Inside a mixin, this is the TitleScreen instance at runtime, so the double cast is
        // needed to reach it.
        TitleScreen screen = (TitleScreen) (Object) this;
        Minecraft mc = Minecraft.getInstance();

        // Проверяем, не добавлена ли кнопка уже (чтобы избежать дублирования при переинициализации)
        if (buttonExists(screen)) {
            return;
        }

        // Собираем прямоугольники существующих виджетов
        List<ButtonRect> existing = collectButtonPositions(screen);

        // Ищем свободное место для размещения кнопки
        ButtonPosition bestPos = findBestPosition(screen, existing);

        // Если не нашли хорошего места, ставим по умолчанию
        if (bestPos == null) {
            // Fallback is the top-right corner even if it overlaps something. The button is always
            // added.
            bestPos = new ButtonPosition(screen.width - BUTTON_WIDTH - PREFERRED_X_OFFSET,
                                        PREFERRED_Y_OFFSET);
        }

        // Создаем кнопку
        Button button = Button.builder(
            Component.translatable("gui.pud.settings.title"),
            btn -> mc.setScreen(new PuDragonSettingsScreen(screen, 0, false))
        )
            .bounds(bestPos.x(), bestPos.y(), BUTTON_WIDTH, BUTTON_HEIGHT)
            .build();

        ((ScreenAccessor) screen).invokeAddRenderableWidget(button);
    }

    /**
     * Проверяет, не добавлена ли уже кнопка настроек (чтобы избежать дублирования).
     *
     * @param screen главный экран
     * @return true, если кнопка существует
     */
    private boolean buttonExists(TitleScreen screen) {
        // Matches by translated label text, so any other button with the same label also counts as
        // ours and stops this one being added.
        String targetText = Component.translatable("gui.pud.settings.title").getString();
        return screen.children().stream()
            .filter(w -> w instanceof Button)
            .map(w -> (Button) w)
            .anyMatch(btn -> btn.getMessage().getString().equals(targetText));
    }

    /**
     * Собирает позиции всех существующих виджетов для проверки пересечений.
     *
     * @param screen главный экран
     * @return список прямоугольников всех виджетов
     */
    private List<ButtonRect> collectButtonPositions(TitleScreen screen) {
        List<ButtonRect> rects = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            // Only AbstractWidget exposes bounds, so other listeners are not treated as obstacles.
            if (child instanceof AbstractWidget widget) {
                rects.add(new ButtonRect(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
            }
        }
        return rects;
    }

    /**
     * Находит лучшую позицию для размещения кнопки, избегая перекрытия с существующими виджетами.
     *
     * @param screen главный экран
     * @param existing список существующих виджетов
     * @return лучшая позиция или null, если не найдена
     */
    private ButtonPosition findBestPosition(TitleScreen screen, List<ButtonRect> existing) {
        int screenW = screen.width;
        int screenH = screen.height;

        // Список кандидатов позиций для проверки (в порядке приоритета)
        List<ButtonPosition> candidates = new ArrayList<>();

        // Правый верхний (предпочтительно)
        candidates.add(new ButtonPosition(screenW - BUTTON_WIDTH - PREFERRED_X_OFFSET, PREFERRED_Y_OFFSET));

        // Правый верхний с отступом ниже
        candidates.add(new ButtonPosition(screenW - BUTTON_WIDTH - PREFERRED_X_OFFSET, PREFERRED_Y_OFFSET + 22));

        // Правый, ещё ниже
        candidates.add(new ButtonPosition(screenW - BUTTON_WIDTH - PREFERRED_X_OFFSET, PREFERRED_Y_OFFSET + 44));

        // Правый, третий отступ вниз
        candidates.add(new ButtonPosition(screenW - BUTTON_WIDTH - PREFERRED_X_OFFSET, PREFERRED_Y_OFFSET + 66));

        // Центр-правый
        candidates.add(new ButtonPosition(screenW - BUTTON_WIDTH - PREFERRED_X_OFFSET, screenH / 2 - BUTTON_HEIGHT / 2));

        // Правый нижний
        candidates.add(new ButtonPosition(screenW - BUTTON_WIDTH - PREFERRED_X_OFFSET, screenH - BUTTON_HEIGHT - PREFERRED_Y_OFFSET - 40));

        // Левый верхний
        candidates.add(new ButtonPosition(PREFERRED_X_OFFSET, PREFERRED_Y_OFFSET));

        // Центр-левый
        candidates.add(new ButtonPosition(PREFERRED_X_OFFSET, screenH / 2 - BUTTON_HEIGHT / 2));

        // Левый нижний
        candidates.add(new ButtonPosition(PREFERRED_X_OFFSET, screenH - BUTTON_HEIGHT - PREFERRED_Y_OFFSET - 40));

        // Проверяем каждую позицию на пересечение
        for (ButtonPosition pos : candidates) {
            // The first free candidate wins. It returns null only if all nine are blocked or
            // off-screen.
            if (isPositionAvailable(pos, existing, screenW, screenH)) {
                return pos;
            }
        }

        return null;
    }

    /**
     * Проверяет, свободна ли позиция (не пересекается с существующими виджетами).
     *
     * @param pos потенциальная позиция
     * @param existing список существующих виджетов
     * @param screenW ширина экрана
     * @param screenH высота экрана
     * @return true, если позиция свободна
     */
    private boolean isPositionAvailable(ButtonPosition pos, List<ButtonRect> existing, int screenW, int screenH) {
        // Проверяем границы экрана
        if (pos.x() < 0 || pos.y() < 0) {
            return false;
        }
        // The button must fit entirely on screen. On very narrow screens, the right column goes
        // negative and is rejected by the check above.
        if (pos.x() + BUTTON_WIDTH > screenW) {
            return false;
        }
        if (pos.y() + BUTTON_HEIGHT > screenH) {
            return false;
        }

        // Добавляем небольшой отступ (2px) для комфортного расстояния между кнопками
        ButtonRect newRect = new ButtonRect(pos.x() - 2, pos.y() - 2, BUTTON_WIDTH + 4, BUTTON_HEIGHT + 4);

        // Проверяем пересечение с каждым существующим виджетом
        for (ButtonRect rect : existing) {
            if (newRect.overlaps(rect)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Запись позиции кнопки.
     *
     * @param x X координата
     * @param y Y координата
     */
    private record ButtonPosition(int x, int y) {
    }

    /**
     * Запись прямоугольника виджета для проверки пересечений.
     *
     * @param x левый край
     * @param y верхний край
     * @param width ширина
     * @param height высота
     */
    private record ButtonRect(int x, int y, int width, int height) {
        /**
         * Проверяет, пересекается ли этот прямоугольник с другим.
         *
         * @param other другой прямоугольник
         * @return true, если есть пересечение
         */
        boolean overlaps(ButtonRect other) {
            // Strict comparisons mean rectangles that only share an edge do not overlap.
            return x < other.x + other.width &&
                    x + width > other.x &&
                    y < other.y + other.height &&
                    y + height > other.y;
        }
    }
}
