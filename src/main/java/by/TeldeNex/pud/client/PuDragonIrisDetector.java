/*
 * Reports which shader pipeline the client is rendering with and builds chat text describing it,
 * with FPS, GPU and memory figures. Iris is probed only by reflection, so the code runs whether or
 * not Iris is present. isIrisInstalled caches its class probe once, and isShaderPackActive caches
 * the pack state and name, re-querying Iris on a call counter. getRenderModeInfo picks the render
 * mode and passes it to one of three formatters chosen by the static displayMode, which
 * cycleDisplayMode rotates. All state is static and has no locking.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.opengl.GL11;

/**
 * 着色器状态检测与显示。
 * 区分: Core Shader、Iris Shaderpack、Iris Inactive。
 * ★ 支持多级别显示模式（简洁/正常/详细），循环切换
 * ★ 显示 FPS、GPU、内存信息
 * 使用反射加载 Iris API 避免编译时硬依赖。
 */
public class PuDragonIrisDetector {

    /**
     * Null means the class probe has not run yet; after it runs, the result is kept for the life
     * of the JVM.
     */
    private static Boolean irisInstalled = null;
    /**
     * Last pack state read from Iris. It is null until the first reflective query, which
     * isShaderPackActive then performs at once instead of waiting on the counter.
     */
    private static Boolean shaderPackActive = null;
    /**
     * Counts calls to isShaderPackActive since the last reflective query; reaching 40 forces a
     * refresh.
     */
    private static int checkCooldown = 0;
    /**
     * Pack name captured with shaderPackActive. It is empty when Iris returned no name or the
     * query threw, and the formatters treat empty as "show no name".
     */
    private static String cachedPackName = "";

    // ★ 显示模式：0=简洁, 1=正常, 2=详细（默认正常）
    private static int displayMode = 1;
    /**
     * Resolved once during class initialisation, so the strings follow the language active at that
     * moment. The array is indexed directly by displayMode.
     */
    public static final String[] MODE_NAMES = {
        Component.translatable("cmd.pud.text.202").getString(),
        Component.translatable("cmd.pud.text.203").getString(),
        Component.translatable("cmd.pud.text.204").getString() };

    /** 四种渲染模式: Core Shader / Iris Shaderpack / Iris Inactive / Fallback */
    public enum RenderMode {
        CORE_SHADER("Core Shader", Component.translatable("cmd.pud.text.205").getString(), ChatFormatting.AQUA),
        IRIS_SHADERPACK("Iris Shaderpack", Component.translatable("cmd.pud.text.206").getString(), ChatFormatting.LIGHT_PURPLE),
        IRIS_INACTIVE("Iris (No Pack)", Component.translatable("cmd.pud.text.207").getString(), ChatFormatting.GRAY),
        FALLBACK("Vanilla Fallback", Component.translatable("cmd.pud.text.208").getString(), ChatFormatting.GRAY);

        public final String enName;
        public final String zhName;
        public final ChatFormatting color;
        /**
         * zhName holds the translated label and is what toComponent shows; enName is a fixed
         * English label.
         */
        RenderMode(String en, String zh, ChatFormatting c) { enName = en; zhName = zh; color = c; }

        /** 生成带颜色的显示组件 */
        public net.minecraft.network.chat.MutableComponent toComponent() {
            // Wraps the translated label, in the mode's colour, between white brackets.
            return Component.literal("")
                .append(Component.literal("[").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(zhName).withStyle(color))
                .append(Component.literal("]").withStyle(ChatFormatting.WHITE));
        }
    }

    /** 切换显示模式 */
    public static void cycleDisplayMode() {
        // Wraps 2 back to 0 (2+1=3, 3%3=0), keeping displayMode in 0..2 so MODE_NAMES lookups stay
        // in bounds.
        displayMode = (displayMode + 1) % 3;
        Pu_Dragon.LOGGER.info(Component.translatable("cmd.pud.text.209").getString(), MODE_NAMES[displayMode], displayMode);
    }

    /** 获取当前显示模式 */
    public static int getDisplayMode() { return displayMode; }

    /** 获取显示模式名称 */
    public static String getDisplayModeName() { return MODE_NAMES[displayMode]; }

    /** Iris 是否安装 */
    public static boolean isIrisInstalled() {
        if (irisInstalled != null) return irisInstalled;
        try {
            // Loading the API class by name is the only test. A ClassNotFoundException records
            // Iris as absent.
            Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisInstalled = true;
        } catch (ClassNotFoundException e) {
            irisInstalled = false;
        }
        return irisInstalled;
    }

    /** Iris Shaderpack 是否激活（反射调用 IrisApi.isShaderPackInUse）。 */
    public static boolean isShaderPackActive() {
        if (!isIrisInstalled()) return false;

        checkCooldown++;
        // Returns the cached state unless this is the first query or the counter has reached 40.
        // After a refresh, the next 39 calls reuse the cache and the 40th queries Iris again.
        if (shaderPackActive != null && checkCooldown < 40) return shaderPackActive;
        checkCooldown = 0;

        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // getInstance is static, hence the null receiver. Any reflective failure in this block
            // goes to the catch, which reports no active pack.
            Object api = apiClass.getMethod("getInstance").invoke(null);
            shaderPackActive = (boolean) apiClass.getMethod("isShaderPackInUse").invoke(api);
            Object packName = apiClass.getMethod("getShaderPackName").invoke(api);
            // A null name becomes "" so the isEmpty checks in the formatters cover both cases.
            cachedPackName = packName != null ? packName.toString() : "";
        } catch (Exception e) {
            shaderPackActive = false;
            cachedPackName = "";
        }
        return shaderPackActive;
    }

    /**
     * 获取当前渲染模式。
     */
    public static RenderMode getCurrentRenderMode() {
        // Checked first because IRIS_SHADERPACK and IRIS_INACTIVE both have Iris installed; in the
        // other order an active pack would never be reported. This call also refreshes
        // cachedPackName before the formatters read it.
        if (isShaderPackActive()) return RenderMode.IRIS_SHADERPACK;
        if (isIrisInstalled()) return RenderMode.IRIS_INACTIVE;
        return RenderMode.CORE_SHADER;
    }

    /** Iris 版本（反射获取） */
    public static String getIrisVersion() {
        // Not cached, unlike the pack state, so every call repeats the reflective lookup. "?"
        // covers both a null version and any reflection failure.
        if (!isIrisInstalled()) return "—";
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object ver = apiClass.getMethod("getIrisVersion").invoke(api);
            return ver != null ? ver.toString() : "?";
        } catch (Exception e) {
            return "?";
        }
    }

    /** Core Shader 数量 */
    public static int getCoreShaderCount() {
        return 27;
    }

    /** 获取内存信息 */
    public static String getMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();
        long totalMem = rt.totalMemory();
        long freeMem = rt.freeMemory();
        long usedMem = totalMem - freeMem;
        double usedMB = usedMem / 1048576.0;
        double totalMB = totalMem / 1048576.0;
        double maxMB = maxMem / 1048576.0;
        // The percentage is of maxMemory, the heap ceiling, not the committed heap. For example,
        // 512 MiB used of a 2048 MiB maximum gives 25 and a green figure. A non-positive maxMemory
        // gives 0.
        double pct = maxMem > 0 ? (usedMem * 100.0) / (double) maxMem : 0;
        
        ChatFormatting color;
        if (pct < 50) color = ChatFormatting.GREEN;
        else if (pct < 80) color = ChatFormatting.YELLOW;
        else color = ChatFormatting.RED;
        
        // The colour enters through %s and relies on ChatFormatting's string form being its §
        // code, so only the used figure is coloured before §7 and §f switch to grey and white; %%
        // prints a literal percent sign.
        return String.format("%s%.0f§7/§f%.0f MB §7(%.0f%%)", color, usedMB, maxMB, pct);
    }

    /** 获取当前 FPS */
    public static int getFPS() {
        return Minecraft.getInstance().getFps();
    }

    /** 获取 GPU 名称 */
    public static String getGpuName() {
        try {
            // Reads the renderer string from the current OpenGL context; any exception yields the
            // placeholder text instead.
            return GL11.glGetString(GL11.GL_RENDERER);
        } catch (Exception e) {
            return "Unknown GPU";
        }
    }

    /**
     * 获取渲染模式信息文本（根据显示模式返回不同内容）。
     */
    public static Component getRenderModeInfo() {
        RenderMode mode = getCurrentRenderMode();
        int shaderCount = getCoreShaderCount();
        
        // displayMode 0, 1 and 2 select the compact, normal and detailed layouts; any other value
        // falls back to normal.
        switch (displayMode) {
            case 0: // 简洁模式
                return getCompactInfo(mode);
            case 1: // 正常模式（默认）
                return getNormalInfo(mode, shaderCount);
            case 2: // 详细模式
                return getDetailedInfo(mode, shaderCount);
            default:
                return getNormalInfo(mode, shaderCount);
        }
    }

    /** 简洁信息：仅渲染模式标签 */
    private static Component getCompactInfo(RenderMode mode) {
        net.minecraft.network.chat.MutableComponent info = Component.literal("");
        // The mode's own white brackets sit inside these dark grey ones, so the label is wrapped
        // in two pairs of brackets.
        info.append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY));
        info.append(mode.toComponent());
        info.append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
        return info;
    }

    /** 正常信息：渲染模式 + 着色器数量 */
    private static Component getNormalInfo(RenderMode mode, int shaderCount) {
        net.minecraft.network.chat.MutableComponent info = Component.literal("");
        info.append(Component.literal("▸ ").withStyle(ChatFormatting.GRAY));
        info.append(Component.translatable("gui.pud.text.1").withStyle(ChatFormatting.YELLOW));
        info.append(mode.toComponent());
        
        // 附加信息
        if (mode == RenderMode.CORE_SHADER) {
            // The pack name is shown only in IRIS_SHADERPACK mode and only when non-empty;
            // IRIS_INACTIVE gets no suffix.
            info.append(Component.literal(" §7(" + shaderCount + Component.translatable("cmd.pud.text.210").getString())
                .withStyle(ChatFormatting.DARK_GRAY));
        } else if (mode == RenderMode.IRIS_SHADERPACK && !cachedPackName.isEmpty()) {
            info.append(Component.literal(" §7[" + cachedPackName + "]").withStyle(ChatFormatting.DARK_GRAY));
        }
        return info;
    }

    /** 详细信息：渲染模式 + FPS + GPU + 内存 + 版本 */
    private static Component getDetailedInfo(RenderMode mode, int shaderCount) {
        net.minecraft.network.chat.MutableComponent info = Component.literal("");
        
        // 第一行：渲染模式 + FPS
        info.append(Component.literal("▸ ").withStyle(ChatFormatting.GRAY));
        info.append(Component.translatable("gui.pud.text.1").withStyle(ChatFormatting.YELLOW));
        info.append(mode.toComponent());
        
        // FPS 显示（根据帧率变色）
        int fps = getFPS();
        // Thresholds are inclusive: 60 or more is green, 30 to 59 is yellow and below 30 is red.
        // For example, 45 FPS shows yellow.
        ChatFormatting fpsColor = fps >= 60 ? ChatFormatting.GREEN : 
                                  fps >= 30 ? ChatFormatting.YELLOW : 
                                  ChatFormatting.RED;
        info.append(Component.literal("  " + fps + " FPS").withStyle(fpsColor));
        
        // 第二行：着色器/版本信息
        info.append(Component.literal("\n▸ ").withStyle(ChatFormatting.GRAY));
        if (mode == RenderMode.CORE_SHADER) {
            info.append(Component.literal("Core Shaders: ").withStyle(ChatFormatting.AQUA));
            // A shaderCount of 8 or more is shown green, otherwise yellow.
            info.append(Component.literal(shaderCount + Component.translatable("cmd.pud.text.211").getString())
                .withStyle(shaderCount >= 8 ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        } else if (mode == RenderMode.IRIS_SHADERPACK) {
            info.append(Component.literal("Iris: ").withStyle(ChatFormatting.LIGHT_PURPLE));
            info.append(Component.literal(getIrisVersion()).withStyle(ChatFormatting.WHITE));
            if (!cachedPackName.isEmpty()) {
                info.append(Component.literal("  [" + cachedPackName + "]").withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            info.append(Component.translatable("gui.pud.text.2").withStyle(ChatFormatting.GRAY));
        }
        
        // 第三行：GPU 信息
        info.append(Component.literal("\n▸ ").withStyle(ChatFormatting.GRAY));
        info.append(Component.literal("GPU: ").withStyle(ChatFormatting.YELLOW));
        String gpuName = getGpuName();
        info.append(Component.literal(gpuName).withStyle(ChatFormatting.WHITE));
        
        // 第四行：内存信息
        info.append(Component.literal("\n▸ ").withStyle(ChatFormatting.GRAY));
        info.append(Component.translatable("gui.pud.text.3").withStyle(ChatFormatting.YELLOW));
        // Appended as a plain literal with no style, so the § codes embedded by getMemoryInfo
        // supply its colours.
        info.append(Component.literal(getMemoryInfo()));
        
        // 第五行：显示模式提示
        info.append(Component.literal("\n▸ ").withStyle(ChatFormatting.GRAY));
        info.append(Component.translatable("gui.pud.text.4").withStyle(ChatFormatting.YELLOW));
        // Names the layout currently in use, from the same table cycleDisplayMode logs.
        info.append(Component.literal(MODE_NAMES[displayMode]).withStyle(ChatFormatting.WHITE));
        info.append(Component.translatable("gui.pud.text.5").withStyle(ChatFormatting.DARK_GRAY));
        
        return info;
    }
}
