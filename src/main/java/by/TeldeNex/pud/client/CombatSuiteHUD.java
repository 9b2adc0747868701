/*
 * Draws a combat panel on the in-game HUD while the player's helmet carries the combat_suite
 * enchantment: health and armor bars, then, when the crosshair rests on another living entity, its
 * name, threat tier, health, distance, a tactical hint and bracket marks around the crosshair.
 * onKeyInput flips a static flag that renderLayer checks each frame alongside the hidden-GUI,
 * open-screen and missing-player checks. renderLayer asks HudLayoutManager for a free spot and
 * lays every row out at fixed offsets from it, using drawPanel, drawBar, drawDot and
 * drawCrosshairBox for shapes and tr for translated text.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * 战斗套装 HUD
 *
 * <ul>
 *   <li>渐变面板 + 顶边线 + 细描边</li>
 *   <li>分段式血量条（10 段刻度）</li>
 *   <li>脉动指示器（呼吸效果）</li>
 *   <li>准心命中框 + 目标血条（贴在准心上方）</li>
 *   <li>动态战斗建议（按距离/血量/敌我强弱提示战术）</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class CombatSuiteHUD {

    private CombatSuiteHUD() {}

    /**
     * Static, so it starts true whenever the class loads and every render reads the same value.
     */
    private static boolean hudEnabled = true;

    /** 切换 HUD 显示 */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // consumeClick takes one queued press, so each key event toggles at most once; the overlay
        // message confirms the new state.
        if (PuDragonKeyHandler.KEY_TOGGLE_COMBAT_HUD.get().consumeClick()) {
            hudEnabled = !hudEnabled;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable(hudEnabled
                        ? "hud.pud.combat.enabled" : "hud.pud.combat.disabled"));
            }
        }
    }

    public static boolean isHudEnabled() {
        return hudEnabled;
    }

    // 布局常量
    private static final int PANEL_W = 214;
    private static final int BASE_X = 8;
    private static final int BASE_Y = 96;

    /** 分段条：段数 / 条宽 / 高。 */
    private static final int SEGS = 10;
    /**
     * With 10 segments, a 108 px bar gives segments 10 px apart; see drawBar.
     */
    private static final int BAR_W = 108;
    private static final int BAR_H = 6;

    /* <-- 色彩 --> */
    private static final int C_MASK_OUT = 0x55000000;
    private static final int C_BG_TOP = 0xE0081218;
    private static final int C_BG_BOT = 0xE0040A0E;
    private static final int C_EDGE = 0xFF3AA0FF;
    private static final int C_EDGE_DIM = 0x553AA0FF;
    private static final int C_TITLE = 0xFF102838;
    private static final int C_TEXT = 0xFFE8F4FF;
    private static final int C_DIM = 0xFF8098A8;
    private static final int C_SLOT = 0xFF061016;
    private static final int C_HP = 0xFF4CE05A;
    private static final int C_HP_MID = 0xFFFFC845;
    private static final int C_HP_LOW = 0xFFFF4444;
    private static final int C_ARMOR = 0xFF6FB4FF;
    private static final int C_TARGET = 0xFFFFC845;
    private static final int C_TARGET_HI = 0xFFFF6B6B;

    public static void renderLayer(GuiGraphicsExtractor g, Object delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        if (mc.screen != null) return;
        if (mc.player == null || mc.level == null) return;
        if (!hudEnabled) return;

        // Checked before anything is drawn, so no panel appears without the enchantment; the level
        // becomes the Lv. badge.
        int lvl = enchantLevel(mc);
        if (lvl <= 0) return;

        LocalPlayer p = mc.player;
        Entity picked = mc.crosshairPickEntity;
        // The player itself is excluded, so only another living entity counts as a target.
        LivingEntity target = picked instanceof LivingEntity le && le != p ? le : null;
        double now = System.currentTimeMillis() / 1000.0;
        // The panel is 116 px tall with the target block and 68 px without.
        int h = target != null ? 116 : 68;
        // The reserved area is 8 px larger than the panel in each dimension, and a null answer
        // means nothing is drawn. Content sits at pos plus 4 and drawPanel is called 4 px back, so
        // the panel starts at pos itself.
        int[] pos = HudLayoutManager.place("combat_panel", 4, 92, PANEL_W + 8, h + 8, HudLayoutManager.OffsetDir.DOWN);
        if (pos == null) {
            return;
        }
        int x = pos[0] + 4;
        int y = pos[1] + 4;

        // 面板背景
        drawPanel(g, x - 4, y - 4, PANEL_W, h);

        // === 头部标题行 ===
        g.fill(x - 2, y - 2, x - 2 + PANEL_W - 4, y + 12, C_TITLE);
        g.fill(x - 2, y + 12, x - 2 + PANEL_W - 4, y + 13, C_EDGE); // 标题底线
        g.text(mc.font, tr("gui.pud.combat.title_panel"), x + 2, y + 2, C_EDGE, false);
        // 等级徽章（右对齐）
        String lv = "Lv." + lvl;
        g.text(mc.font, lv, x + PANEL_W - 8 - 12 - mc.font.width(lv), y + 2, C_TEXT, false);
        // 脉动指示器（呼吸高亮）
        float pulse = (float) (0.5 + 0.5 * Math.abs(Math.sin(now * 2.6)));
        int dotX = x + PANEL_W - 12;
        int dotY = y + 6;
        drawDot(g, dotX, dotY, 4, scaleColor(C_EDGE, pulse));

        // === 玩家 HP 行 ===
        float hp = p.getHealth();
        // Max health is floored at 1 so the ratio stays finite.
        float maxHp = Math.max(1f, p.getMaxHealth());
        float hpR = hp / maxHp;
        boolean lowHp = hpR < 0.3f;
        // Below 30% the red bar flashes between 60% and 100% brightness, and below 60% it turns
        // amber; e.g. 6 of 20 health is exactly 0.3, so amber, not red.
        int hpColor = lowHp ? scaleColor(C_HP_LOW, (float) (0.6 + 0.4 * Math.abs(Math.sin(now * 7.0)))) :
                (hpR < 0.6f ? C_HP_MID : C_HP);
        int rowY = y + 18;
        g.text(mc.font, tr("gui.pud.combat.hp"), x + 2, rowY - 1, C_DIM, false);
        drawBar(g, x + 2 + 24, rowY, BAR_W, BAR_H, hpR, hpColor);
        g.text(mc.font, (int) Math.ceil(hp) + "/" + (int) maxHp, x + 2 + 24 + BAR_W + 5, rowY - 1, hpColor, false);

        // === 玩家护甲 ===
        float armor = (float) p.getAttributeValue(Attributes.ARMOR);
        // The armor bar is full at 30 points; e.g. 15 armor gives 0.5, which drawBar shows as 5 of
        // 10 segments.
        float armorR = Math.min(1f, armor / 30f);
        rowY = y + 30;
        g.text(mc.font, tr("gui.pud.combat.armor"), x + 2, rowY - 1, C_DIM, false);
        drawBar(g, x + 2 + 24, rowY, BAR_W, BAR_H, armorR, C_ARMOR);
        g.text(mc.font, String.valueOf((int) armor), x + 2 + 24 + BAR_W + 5, rowY - 1, C_ARMOR, false);

        // === 分隔线 ===
        g.fill(x + 2, y + 42, x + PANEL_W - 8, y + 43, C_EDGE_DIM);

        // === 准心目标区 ===
        int ty = y + 48;
        if (target != null) {
            String name = target.getDisplayName().getString();
            // 名字过长时截断
            if (mc.font.width(name) > PANEL_W - 8 - 62) {
                name = mc.font.plainSubstrByWidth(name, PANEL_W - 8 - 66) + "…";
            }
            g.text(mc.font, name, x + 2, ty, C_TARGET, false);
            // 威胁等级（基于最大血量推断）
            float tMax = Math.max(1f, target.getMaxHealth());
            String threat;
            int threatColor;
            // Threat tiers depend only on maximum health: 100 or more, 60 or more, 25 or more,
            // otherwise low; e.g. 80 max health is high.
            if (tMax >= 100) {
                threat = tr("gui.pud.combat.threat.extreme");
                threatColor = 0xFFFF3B3B;
            } else if (tMax >= 60) {
                threat = tr("gui.pud.combat.threat.high");
                threatColor = 0xFFFF7A3B;
            } else if (tMax >= 25) {
                threat = tr("gui.pud.combat.threat.mid");
                threatColor = C_TARGET;
            } else {
                threat = tr("gui.pud.combat.threat.low");
                threatColor = 0xFF7CFF7C;
            }
            String tag = "▲" + threat;
            g.text(mc.font, tag, x + PANEL_W - 10 - mc.font.width(tag), ty, threatColor, false);

            float tHp = target.getHealth() / tMax;
            // The target bar spans 194 px, so drawBar's segments are 19 px apart.
            drawBar(g, x + 2, ty + 12, PANEL_W - 8 - 12, BAR_H,
                    tHp, tHp < 0.3f ? C_TARGET_HI : C_HP);
            // 距离 + HP 数字
            double dist = p.distanceTo(target);
            g.text(mc.font, tr("gui.pud.combat.distance", fmt1(dist)), x + 2, ty + 22, C_DIM, false);
            String thpv = (int) Math.ceil(target.getHealth()) + "/" + (int) tMax;
            g.text(mc.font, thpv, x + PANEL_W - 10 - mc.font.width(thpv), ty + 22, C_DIM, false);

            // 动态战斗建议（按血量/距离/威胁）
            String adv = advise(p, target);
            // When the player's own health is low, the hint box switches to a red tint, accent and
            // text.
            int adviseBg = lowHp ? 0x60401018 : 0x50301808;
            g.fill(x + 2, ty + 36, x + PANEL_W - 10, ty + 50, adviseBg);
            g.fill(x + 2, ty + 36, x + 3, ty + 50, lowHp ? C_HP_LOW : C_TARGET);
            g.text(mc.font, adv, x + 8, ty + 39, lowHp ? 0xFFFFAAAA : 0xFFFFE0A0, false);

            // === 准心命中框 ===
            drawCrosshairBox(g, g.guiWidth() / 2, g.guiHeight() / 2, tHp);
        } else {
            g.text(mc.font, tr("gui.pud.combat.no_target"), x + 2, ty, C_DIM, false);
            g.text(mc.font, tr("gui.pud.combat.aim_hint"), x + 2, ty + 12, 0x55E8F4FF, false);
        }
    }

    /** 本地化文本 */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** 主面板：阴影 + 渐变 + 顶边线 + 细描边 */
    private static void drawPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // 阴影
        g.fill(x - 3, y - 2, x + w + 3, y + h + 4, 0x55000000);
        // 主体渐变
        g.fillGradient(x, y, x + w, y + h, C_BG_TOP, C_BG_BOT);
        // 顶边线
        g.fill(x, y, x + w, y + 1, C_EDGE);
        // 底边与两侧细线
        g.fill(x, y + h - 1, x + w, y + h, C_EDGE_DIM);
        g.fill(x, y, x + 1, y + h, C_EDGE_DIM);
        g.fill(x + w - 1, y, x + w, y + h, C_EDGE_DIM);
    }

    /** 分段血条：暗槽 + 分段填充 + 顶高光 */
    private static void drawBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float ratio, int color) {
        // The ratio is clamped to 0..1 first, so overheal or negative values can't exceed the
        // segment count.
        ratio = Math.max(0f, Math.min(1f, ratio));
        // 暗槽背景
        g.fill(x, y, x + w, y + h, C_SLOT);
        // 分段填充
        int segs = SEGS;
        int segW = Math.max(2, w / segs);
        // Filled segments round to the nearest tenth, e.g. 0.45 gives 5 and 0.44 gives 4; the rest
        // get a faint white.
        int filled = Math.round(ratio * segs);
        for (int i = 0; i < segs; i++) {
            int sx = x + i * segW + 1;
            // Each segment starts 1 px in and is segW − 2 wide, leaving 2 px gaps; with w 108 the
            // ten segments cover x+1 to x+99 and the rest of the slot stays dark.
            int ex = Math.min(x + w - 1, sx + segW - 2);
            if (ex > sx) {
                int c = i < filled ? color : 0x22FFFFFF;
                g.fill(sx, y + 1, ex, y + h - 1, c);
            }
        }
        // 顶高光线
        g.fill(x, y, x + w, y + 1, 0x33FFFFFF);
    }

    /** 准心命中框（4 角括号 + 目标 HP 条） */
    private static void drawCrosshairBox(GuiGraphicsExtractor g, int cx, int cy, float hpRatio) {
        int r = 11;
        int col = hpRatio < 0.3f ? C_TARGET_HI : C_TARGET;
        // 4 角
        int len = 6;
        // Each corner is two 2 px thick strokes of length 6 meeting at the box edge, 11 px from
        // the center.
        g.fill(cx - r, cy - r, cx - r + len, cy - r + 2, col);
        g.fill(cx - r, cy - r, cx - r + 2, cy - r + len, col);
        g.fill(cx + r - len, cy - r, cx + r, cy - r + 2, col);
        g.fill(cx + r - 2, cy - r, cx + r, cy - r + len, col);
        g.fill(cx - r, cy + r - 2, cx - r + len, cy + r, col);
        g.fill(cx - r, cy + r - len, cx - r + 2, cy + r, col);
        g.fill(cx + r - len, cy + r - 2, cx + r, cy + r, col);
        g.fill(cx + r - 2, cy + r - len, cx + r, cy + r, col);
        // 准心上方目标 HP 染色条
        int bw = 42;
        int bx = cx - bw / 2;
        int by1 = cy - r - 9;
        g.fill(bx - 1, by1 - 1, bx + bw + 1, by1 + 5, 0xAA000000);
        // The fill is the clamped ratio of 42 px, truncated, e.g. 0.5 gives 21 px; the bar sits 9
        // px above the box's top edge.
        g.fill(bx, by1, bx + Math.max(0, (int) (bw * Math.max(0f, Math.min(1f, hpRatio)))), by1 + 4,
                hpRatio < 0.3f ? C_TARGET_HI : C_HP);
    }

    /** 脉动指示器：逐行填充的圆点 */
    private static void drawDot(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width is the integer circle width at that height; with r 4 the
            // middle row is 9 px wide and the top and bottom rows 1 px.
            int w = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
        }
    }

    /** 颜色亮度调节（k&gt;1 提亮，&lt;1 变暗） */
    private static int scaleColor(int c, float k) {
        // Alpha is kept as is; each color channel is multiplied by k and capped at 255, so k 0.5
        // halves brightness.
        int a = (c >>> 24) & 0xFF;
        int r = Math.min(0xFF, (int) (((c >> 16) & 0xFF) * k));
        int g = Math.min(0xFF, (int) (((c >> 8) & 0xFF) * k));
        int b = Math.min(0xFF, (int) ((c & 0xFF) * k));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Formats one decimal without locale rules; a fraction that rounds to 10 carries over, e.g.
     * 3.96 gives 4.0.
     */
    private static String fmt1(double v) {
        int whole = (int) v;
        int frac = (int) Math.round((v - whole) * 10);
        if (frac >= 10) { whole++; frac = 0; }
        return whole + "." + frac;
    }

    /** 战斗建议文字（按血量/距离/威胁动态） */
    private static String advise(LocalPlayer p, LivingEntity t) {
        float selfRatio = p.getHealth() / Math.max(1f, p.getMaxHealth());
        float tRatio = t.getHealth() / Math.max(1f, t.getMaxHealth());
        double dist = p.distanceTo(t);
        String key;
        // The first matching rule wins: the player's own low health outranks a nearly dead target,
        // which outranks range beyond 16 blocks, then a target with 60+ max health; the key picks
        // the translated hint.
        if (selfRatio < 0.3f) {
            key = "retreat";
        } else if (tRatio < 0.3f) {
            key = "finish";
        } else if (dist > 16) {
            key = "ranged";
        } else if (t.getMaxHealth() >= 60) {
            key = "heavy";
        } else {
            key = "normal";
        }
        return Component.translatable("hud.pud.combat.advice." + key).getString();
    }

    /** 检测头盔上的 combat_suite 附魔等级 */
    private static int enchantLevel(Minecraft mc) {
        try {
            ItemStack helmet = mc.player.getItemBySlot(EquipmentSlot.HEAD);
            if (helmet.isEmpty()) return 0;
            if (mc.level == null) return 0;
            try {
                // Scans the stack's enchantments for any entry whose id path is combat_suite, in
                // any namespace, and returns the first positive level; errors here fall through to
                // the registry lookup.
                var comp = helmet.get(DataComponents.ENCHANTMENTS);
                if (comp != null) {
                    for (var entry : comp.entrySet()) {
                        boolean match = entry.getKey().unwrapKey().map(k -> k.identifier().getPath().equals("combat_suite")).orElse(false);
                        if (match) {
                            int lv = entry.getValue();
                            if (lv > 0) return lv;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // Fallback resolves the mod's own combat_suite key in the level's registry; if it is
            // missing, the lookup throws and the outer catch returns 0, which hides the panel.
            Holder<Enchantment> h = mc.level.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Pu_Dragon.res("combat_suite")));
            return EnchantmentHelper.getTagEnchantmentLevel(h, helmet);
        } catch (Throwable t) {
            return 0;
        }
    }
}
