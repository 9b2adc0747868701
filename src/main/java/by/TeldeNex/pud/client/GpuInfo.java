/*
 * Reads the OpenGL vendor, renderer and version strings once from the current context and caches
 * them. Translated fallbacks replace them when a query fails or returns null. Each getter calls
 * init first, so the first caller triggers the query. isSoftwareRenderer matches the lowercased
 * renderer name against CPU rasterizer names, and getSummary joins a translated label with all
 * three values.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11C;

/**
 * 客户端 GPU 信息工具，惰性初始化一次后缓存。
 *
 * <p>须在渲染线程调用（GL 上下文绑定的线程）。
 */
public final class GpuInfo {

    private static String renderer;
    private static String vendor;
    private static String version;
    private static boolean tried;

    private GpuInfo() {}

    public static void init() {
        if (tried) return;
        // Set before querying, so a failed or throwing query is not tried again.
        tried = true;
        try {
            vendor = GL11C.glGetString(GL11C.GL_VENDOR);
            renderer = GL11C.glGetString(GL11C.GL_RENDERER);
            version = GL11C.glGetString(GL11C.GL_VERSION);
        } catch (Throwable t) {
            // A throwable leaves renderer as a translated prefix plus the message; vendor and
            // version fall through to empty strings below.
            renderer = Component.translatable("cmd.pud.text.222").getString() + t.getMessage();
        }
        if (vendor == null) vendor = "";
        if (renderer == null) renderer = Component.translatable("cmd.pud.text.196").getString();
        if (version == null) version = "";
        Pu_Dragon.LOGGER.info(Component.translatable("cmd.pud.text.223").getString(), vendor, renderer, version);
    }

    public static String getRenderer() {
        init();
        return (renderer == null) ? Component.translatable("cmd.pud.text.196").getString() : renderer;
    }

    public static String getVendor() {
        init();
        return (vendor == null) ? "" : vendor;
    }

    public static String getVersion() {
        init();
        return (version == null) ? "" : version;
    }

    /**
     * 是否为软件渲染（CPU 渲染，性能极差）。
     *
     * <p>识别：llvmpipe / swiftshader / 含 software 的名称 / {@code "Mesa Offscreen"}。</p>
     */
    public static boolean isSoftwareRenderer() {
        // Lowercased first, so for example "LLVMpipe" still matches.
        String r = getRenderer().toLowerCase();
        return r.contains("llvmpipe")
            || r.contains("swiftshader")
            || r.contains("software")
            || r.contains("mesa offscreen");
    }

    /** 一行简介。 */
    public static String getSummary() {
        init();
        // "§7" is the Minecraft formatting code for gray, applied to the details after the label.
        return (isSoftwareRenderer() ? Component.translatable("cmd.pud.text.224").getString() : Component.translatable("cmd.pud.text.225").getString())
            + " §7" + vendor + " | " + renderer + " | GL " + version;
    }
}
