package by.TeldeNex.pud.client;

import by.TeldeNex.pud.client.renderer.ModRenderPipelines;
import by.TeldeNex.pud.client.renderer.ModRenderTypes;
import by.TeldeNex.pud.config.ModConfigClient;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Клиентское хранилище силы радиационного шума (0..1) и его рендер полноэкранным слоем GUI.
 */
public final class RadiationNoiseOverlay {
    private RadiationNoiseOverlay() { }

    private static volatile float clientNoiseStrength = 0f;

    public static void setStrength(float strength) {
        clientNoiseStrength = Math.max(0f, Math.min(1f, strength));
    }

    public static float getStrength() {
        return clientNoiseStrength;
    }

    public static void reset() {
        clientNoiseStrength = 0f;
    }

    /**
     * Рисует полупрозрачный полноэкранный квад шума (альфа по силе шума с учётом масштаба из
     * конфига) и поверх него случайные белые точки.
     */
    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        if (mc.screen != null)  return;
        if (mc.player == null)  return;

        /* Плутониевому дракону шум не показывается; проверка кешируется на 250 мс. */
        final long nowMs = System.currentTimeMillis();
        // The reflection check costs too much to run every frame, so its result is reused for 250
        // ms.
        if (nowMs - plutoniumCheckMs > 250L) {
            plutoniumCheckMs = nowMs;
            plutoniumCached = RadiationHUD.isPlutoniumDragonClient(mc.player);
        }
        if (plutoniumCached) return;
        if (!ModConfigClient.radiationNoiseEnabled) return;
        if (!ModConfigClient.effectsMasterEnabled) return;

        // The config scale can push strength above 1, hence the clamp; below 0.005 nothing is
        // drawn.
        float strength = clientNoiseStrength * (float) ModConfigClient.radiationNoiseScale;
        if (strength > 1f) strength = 1f;
        if (strength <= 0.005f) return;

        int w = gui.guiWidth();
        int h = gui.guiHeight();

        // Fade overlay 0..255 (strength)
        int alpha = Math.max(0, Math.min(255, (int) (strength * 255f)));
        int col = (alpha << 24) | 0x00FFFFFF;
        gui.blit(ModRenderPipelines.RADIATION_NOISE_QUAD, ModRenderTypes.SOFT_MASK,
            0, 0, 0f, 0f, w, h, 64, 64, 64, 64, col);

        drawSpeckle(gui, mc, w, h, strength);
    }

    /**
     * Случайные белые точки 1×1 поверх экрана. Число точек пропорционально площади экрана
     * и силе шума (не больше 600). Seed зависит от игрового времени, поэтому в пределах
     * одного тика рисунок одинаков в каждом кадре.
     */
    private static final Random SPECKLE_RNG = new Random(0L);

    private static void drawSpeckle(GuiGraphicsExtractor gui, Minecraft mc, int w, int h, float strength) {
        int areaPixels = w * h;
        // One dot per 2600 px² at full strength, capped at 600; e.g. 960×540 at strength 0.5 gives
        // about 99.
        int count = (int) Math.min(600, strength * (float) areaPixels / 2600f);
        if (count <= 0) return;

        long gameTime = (mc.level != null) ? mc.level.getGameTime() : 0L;
        // A shared seeded RNG gives the same dot pattern for every frame of a tick and changes it
        // each tick; only for the render thread.
        SPECKLE_RNG.setSeed(gameTime * 341873128712L + 25214903917L);
        Random rnd = SPECKLE_RNG;

        // 1×1 white dots, random positions + random alpha (40..129 out of 255).
        for (int i = 0; i < count; i++) {
            int x = rnd.nextInt(Math.max(1, w));
            int y = rnd.nextInt(Math.max(1, h));
            // Alpha lies in 40..129.
            int alpha = 40 + rnd.nextInt(90);
            gui.fill(x, y, x + 1, y + 1, (alpha << 24) | 0x00FFFFFF);
        }
    }

    /* Кеш проверки на плутониевого дракона. */
    private static boolean plutoniumCached = false;
    private static long plutoniumCheckMs = 0L;
}
