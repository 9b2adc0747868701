/*
 * Builds and draws a square minimap: a 64×64 terrain texture, an axis cross, a centre marker,
 * scanned entities as ringed face icons, an orange target cross and half-size player names.
 * Terrain comes from a grid pushed in through acceptServerGrid while that grid is under three
 * seconds old and matches the view; otherwise it is sampled from the surface blocks of the loaded
 * client level. ensureTerrain rebuilds only when the view moved, a new server grid arrived or a
 * second passed, and the one texture is registered once and then refilled in place. Mob icons use
 * each entity type's renderer texture, resolved once per type id and cached.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.network.TargetScanResultPayload;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.joml.Matrix3x2fStack;

public final class MinimapRenderer {
    private MinimapRenderer() {}

    private static final Identifier TEXTURE_ID = Pu_Dragon.res("live_minimap");
    private static final int GRID = 64;
    private static final int VOID_COLOR = 0xFF101018;

    /**
     * Created on the first rebuild and registered under TEXTURE_ID; later rebuilds overwrite its
     * pixels and upload them again.
     */
    private static DynamicTexture texture;
    /**
     * Time and view of the last rebuild. NaN centres never compare as moved, so the first rebuild
     * is triggered by lastBuildMs being 0 (stale) or by the -1 half-range.
     */
    private static long lastBuildMs = 0L;
    private static double lastCX = Double.NaN;
    private static double lastCZ = Double.NaN;
    private static double lastHalfRange = -1.0;

    // Server-sent terrain grid, used instead of the locally sampled one while it is fresh.
    private static volatile int[] serverGrid = null;
    private static volatile double serverCX = Double.NaN;
    private static volatile double serverCZ = Double.NaN;
    private static volatile double serverHalf = -1.0;
    private static volatile long serverGridMs = 0L;
    /**
     * serverGridMs of the grid last copied into the texture, so the same grid is not rebuilt every
     * frame; starts at -1.
     */
    private static long lastBuiltServerMs = -1L;

    /**
     * Stores a server-sent grid with its centre and half-range and stamps its arrival time; arrays
     * of any length other than 4096 are dropped. The array is kept by reference, not copied.
     * Entries are ARGB colours in row-major order (index = z * 64 + x), with 0 meaning no data.
     */
    public static void acceptServerGrid(double cx, double cz, double half, int[] grid) {
        if (grid == null || grid.length != 64 * 64) return;
        serverGrid = grid;
        serverCX = cx;
        serverCZ = cz;
        serverHalf = half;
        serverGridMs = Util.getMillis();
    }

    // === Mob face icon ===
    private static final Identifier MISSING = Pu_Dragon.res("missing_icon");
    /**
     * Maps an entity type id to its resolved texture Identifier, or to the MISSING sentinel when
     * resolution failed, so failed types are not retried every frame.
     */
    private static final Map<String, Object> TEXTURE_CACHE = new HashMap<>();

    // Per-mob face geometry inside its skin texture.
    private record FaceCfg(int u, int v, int w, int h, int tw, int th) {}
    /**
     * Face source rectangle (u, v, w, h) and full texture size (tw, th) in pixels. Ids not in
     * FACE_TABLE use an 8×8 region at (8, 8) of a 64×64 texture.
     */
    private static final FaceCfg FACE_DEFAULT = new FaceCfg(8, 8, 8, 8, 64, 64);
    private static final Map<String, FaceCfg> FACE_TABLE = new HashMap<>();
    static {
        FACE_TABLE.put("minecraft:pig",             new FaceCfg(8, 8, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:cow",             new FaceCfg(6, 6, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:mooshroom",       new FaceCfg(6, 6, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:sheep",           new FaceCfg(8, 8, 6, 6, 64, 32));
        FACE_TABLE.put("minecraft:chicken",         new FaceCfg(3, 3, 4, 6, 64, 32));
        FACE_TABLE.put("minecraft:wolf",            new FaceCfg(4, 4, 6, 6, 64, 32));
        FACE_TABLE.put("minecraft:spider",          new FaceCfg(40, 12, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:cave_spider",     new FaceCfg(40, 12, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:enderman",        new FaceCfg(8, 8, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:creeper",         new FaceCfg(8, 8, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:blaze",           new FaceCfg(8, 8, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:slime",           new FaceCfg(8, 8, 8, 8, 64, 32));
        FACE_TABLE.put("minecraft:magma_cube",      new FaceCfg(8, 8, 8, 8, 64, 32));

        FACE_TABLE.put("minecraft:villager",        new FaceCfg(8, 8, 8, 10, 64, 64));
        FACE_TABLE.put("minecraft:wandering_trader", new FaceCfg(8, 8, 8, 10, 64, 64));
        FACE_TABLE.put("minecraft:witch",           new FaceCfg(8, 8, 8, 10, 64, 64));
        FACE_TABLE.put("minecraft:zombie_villager", new FaceCfg(8, 8, 8, 10, 64, 64));
        FACE_TABLE.put("minecraft:iron_golem",      new FaceCfg(8, 8, 8, 10, 128, 128));
    }

    /** Draws the minimap. No scissor is used; markers outside the range are skipped. */
    public static void draw(GuiGraphicsExtractor gui, Font font, int x, int y, int size,
                            double centerX, double centerZ, double halfRange,
                            double selX, double selZ) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || size <= 0) return;

        // Terrain is refreshed before drawing so the blit below uses the current texture;
        // ensureTerrain itself decides whether any work is needed.
        ensureTerrain(mc, centerX, centerZ, halfRange);

        // Frame + background.
        gui.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xCC445588);
        gui.fill(x, y, x + size, y + size, 0xEE0A0D16);

        // Terrain.
        if (texture != null) {
            // Stretches the whole 64×64 texture over size×size pixels, so each grid cell covers
            // size/64 pixels (2 at size 128).
            gui.blit(RenderPipelines.GUI_TEXTURED, TEXTURE_ID, x, y, 0, 0, size, size, GRID, GRID, GRID, GRID);
        }

        // Simple gridlines / axis cross.
        gui.fill(x, y + size / 2, x + size, y + size / 2 + 1, 0x33FFFFFF);
        gui.fill(x + size / 2, y, x + size / 2 + 1, y + size, 0x33FFFFFF);

        // Center marker.
        int pxc = x + size / 2;
        int pyc = y + size / 2;
        gui.fill(pxc - 3, pyc, pxc + 4, pyc + 1, 0xFFFFFFFF);
        gui.fill(pxc, pyc - 3, pxc + 1, pyc + 4, 0xFFFFFFFF);

        // Scanned entities — colored ring + face icon (mobs) / skin (players).
        double safeHalf = Math.max(1.0, halfRange);
        for (TargetScanResultPayload.Entry e : TargetScanClientCache.getEntries()) {
            // Normalises the world offset to -1..1 across the map; for example, centre 100,
            // halfRange 50 and entity x 125 give rx 0.5.
            double rx = (e.x() - centerX) / safeHalf; // -1..1
            double rz = (e.z() - centerZ) / safeHalf;
            if (rx < -1 || rx > 1 || rz < -1 || rz > 1) continue;
            // Maps -1..1 to 0..size and subtracts 4 so the 8-pixel icon is centred; with size 128
            // and rx 0.5 the icon's left edge is x + 96 - 4.
            int ex = x + (int) Math.round((rx + 1.0) * size * 0.5) - 4;
            int ez = y + (int) Math.round((rz + 1.0) * size * 0.5) - 4;
            // The ring colour checks player first, then hostile, then falls back to the colour for
            // any other entity.
            int ring = e.player() ? 0xFF33E0FF : (e.hostile() ? 0xFFFF5555 : 0xFF55FF55);
            drawEntityIcon(gui, e, ex, ez, ring);
        }

        // Operation target marker.
        double srx = (selX - centerX) / safeHalf;
        double srz = (selZ - centerZ) / safeHalf;
        // The target cross uses the same mapping as the markers but without the -4 shift, because
        // it is drawn around its centre point.
        if (Math.abs(srx) <= 1.0 && Math.abs(srz) <= 1.0) {
            int sx = x + (int) Math.round((srx + 1.0) * size * 0.5);
            int sz = y + (int) Math.round((srz + 1.0) * size * 0.5);
            gui.fill(sx - 3, sz, sx + 4, sz + 1, 0xFFFF9900);
            gui.fill(sx, sz - 3, sx + 1, sz + 4, 0xFFFF9900);
        }

        // Player names, at half scale.
        for (TargetScanResultPayload.Entry e : TargetScanClientCache.getEntries()) {
            if (!e.player()) continue;
            double rx = (e.x() - centerX) / safeHalf;
            double rz = (e.z() - centerZ) / safeHalf;
            if (rx < -1 || rx > 1 || rz < -1 || rz > 1) continue;
            String name = e.name();
            if (name == null || name.isEmpty()) continue;
            // Places the label up and to the right of the icon. The translate is applied before
            // the scale, so these offsets are full screen pixels, while text drawn at (0, 0) is
            // halved.
            int ex = x + (int) Math.round((rx + 1.0) * size * 0.5) + 5;
            int ez = y + (int) Math.round((rz + 1.0) * size * 0.5) - 9;
            // Push and pop keep the half-scale transform from affecting later draws.
            Matrix3x2fStack poseStack = gui.pose();
            poseStack.pushMatrix();
            poseStack.translate(ex, ez);
            poseStack.scale(0.5F, 0.5F);
            gui.text(font, name, 0, 0, 0xFF66E0FF, true);
            poseStack.popMatrix();
        }

        // Title.
        gui.text(font, Component.translatable("gui.pud.strike_map.minimap"), x, y - 11, 0xFF88AACC, false);
    }

    /**
     * Rebuilds the terrain image when a new matching server grid arrived, the view moved more than
     * 4 blocks or more than 0.5 in half-range, or over a second passed with no usable server grid.
     * Otherwise it returns at once, so most frames do no work.
     */
    private static void ensureTerrain(Minecraft mc, double cx, double cz, double halfRange) {
        long now = Util.getMillis();
        // Prefer the server-sent grid while it is fresh and matches the current view.
        int[] remote = serverGrid;
        // A server grid counts only if it is at most 3 seconds old, centred within 8 blocks of the
        // view on each axis, and within 0.75 of its half-range.
        boolean serverFresh = remote != null
                && (now - serverGridMs) <= 3000L
                && Math.abs(cx - serverCX) <= 8.0
                && Math.abs(cz - serverCZ) <= 8.0
                && Math.abs(halfRange - serverHalf) < 0.75;
        boolean serverNew = serverFresh && serverGridMs != lastBuiltServerMs;
        boolean stale = now - lastBuildMs > 1_000L;
        boolean changed = Math.abs(cx - lastCX) > 4.0 || Math.abs(cz - lastCZ) > 4.0 || Math.abs(halfRange - lastHalfRange) > 0.5;
        // Staleness alone does not trigger a rebuild while a fresh server grid exists; in that
        // case only movement or a newer grid does.
        if (!serverNew && !changed && !(stale && !serverFresh)) return;

        // Recorded before the level check, so a missing level does not cause another attempt on
        // every frame.
        lastBuildMs = now;
        lastCX = cx;
        lastCZ = cz;
        lastHalfRange = halfRange;
        if (mc.level == null) return;

        NativeImage img = new NativeImage(GRID, GRID, false);
        if (serverFresh) {
            for (int idx = 0; idx < GRID * GRID; idx++) {
                int argb = remote[idx];
                // Zero entries mean no data and are drawn in the void colour.
                if (argb == 0) argb = VOID_COLOR;
                // Server entries are row-major; for example, index 130 is column 2, row 2.
                img.setPixelABGR(idx % GRID, idx / GRID, toAbgr(argb));
            }
            lastBuiltServerMs = serverGridMs;
            if (texture == null) {
                texture = new DynamicTexture(() -> "pud_minimap", img);
                mc.getTextureManager().register(TEXTURE_ID, texture);
            } else {
                texture.setPixels(img);
                texture.upload();
            }
            return;
        }
        // Local sampling covers at least a 32-block square. halfRange 8 is widened to 16, giving
        // 0.5-block cells, while halfRange 64 gives 2-block cells.
        double range = Math.max(16.0, halfRange);
        double cell = (range * 2.0) / GRID;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = mc.level.getMinY();
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                // Samples each cell's centre; with cx 0 and range 32 the first column samples x =
                // -31.5, which floors to block -32.
                double wx = cx - range + (gx + 0.5) * cell;
                double wz = cz - range + (gz + 0.5) * cell;
                int bx = Mth.floor(wx);
                int bz = Mth.floor(wz);
                int argb = VOID_COLOR;
                // Cells in chunks the client has not loaded stay void; bx >> 4 is the chunk
                // coordinate (-32 >> 4 = -2).
                if (mc.level.hasChunk(bx >> 4, bz >> 4)) {
                    // The WORLD_SURFACE height is the first free position above the top block, so
                    // y - 1 is that block, clamped to the level's minimum Y.
                    int y = mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                    pos.set(bx, Math.max(minY, y - 1), bz);
                    BlockState state = mc.level.getBlockState(pos);
                    MapColor color = state.getMapColor(mc.level, pos);
                    // A zero map colour is left as void; any other colour is forced to full alpha.
                    if (color != null && color.col != 0) argb = 0xFF000000 | color.col;
                }
                img.setPixelABGR(gx, gz, toAbgr(argb));
            }
        }
        if (texture == null) {
            texture = new DynamicTexture(() -> "pud_minimap", img);
            mc.getTextureManager().register(TEXTURE_ID, texture);
        } else {
            texture.setPixels(img);
            texture.upload();
        }
    }

    /**
     * Face icon for one scanned entity: a player's skin, or the cached
     * mob texture's "face", each inside a 1px colored ring.
     */
    private static void drawEntityIcon(GuiGraphicsExtractor gui, TargetScanResultPayload.Entry e,
                                       int x, int y, int ring) {
        Identifier tex = resolveTexture(e);
        // The texture and the face rectangle are looked up independently; any type id missing from
        // FACE_TABLE uses FACE_DEFAULT.
        FaceCfg cfg = FACE_TABLE.getOrDefault(e.typeId(), FACE_DEFAULT);
        if (tex != null) {
            // Draws the w×h face region of a tw×th texture, scaled into an 8×8 icon at (x, y).
            gui.blit(RenderPipelines.GUI_TEXTURED, tex, x, y,
                    cfg.u(), cfg.v(), 8, 8, cfg.w(), cfg.h(), cfg.tw(), cfg.th());
        } else {
            // Without a texture, the inside is filled with the ring's RGB at alpha 0xAA.
            gui.fill(x + 1, y + 1, x + 7, y + 7, (ring & 0x00FFFFFF) | 0xAA000000); // fallback fill
        }
        // The four fills form a 1-pixel border just outside the 8×8 icon, spanning x - 1 to x + 9.
        gui.fill(x - 1, y - 1, x + 9, y, ring);          // top
        gui.fill(x - 1, y + 8, x + 9, y + 9, ring);      // bottom
        gui.fill(x - 1, y - 1, x, y + 9, ring);          // left
        gui.fill(x + 8, y - 1, x + 9, y + 9, ring);      // right
    }

    /** renderer.createRenderState -> LivingEntityRenderer.getTextureLocation. */
    private static Identifier getLivingTexture(EntityRenderer renderer, Entity proto) {
        // Returns null for non-living entities and for renderers that are not
        // LivingEntityRenderer. The render state uses partial tick 0, since only the texture path
        // is read from it.
        if (!(proto instanceof LivingEntity) || renderer == null) return null;
        Object state = renderer.createRenderState((LivingEntity) proto, 0.0F);
        if (!(renderer instanceof LivingEntityRenderer<?, ?, ?> living)) return null;
        return ((LivingEntityRenderer) living).getTextureLocation((LivingEntityRenderState) state);
    }

    /** Resolve the icon texture: player skin, or a cached vanilla mob texture. */
    private static Identifier resolveTexture(TargetScanResultPayload.Entry e) {
        Minecraft mc = Minecraft.getInstance();
        // Players use the skin from the connection's player info for the entry id; when there is
        // no connection or no info, the default skin for that id is used.
        if (e.player()) {
            PlayerInfo info = mc.getConnection() != null ? mc.getConnection().getPlayerInfo(e.id()) : null;
            PlayerSkin skin = info != null ? info.getSkin() : DefaultPlayerSkin.get(e.id());
            return skin != null ? skin.body().texturePath() : null;
        }
        // Mob textures are cached per type id; a MISSING hit returns null without retrying.
        Object cached = TEXTURE_CACHE.get(e.typeId());
        if (cached != null) return cached == MISSING ? null : (Identifier) cached;
        Identifier resolved = null;
        try {
            // An invalid id, an unknown type or any exception during creation leaves resolved
            // null, which is then cached as MISSING.
            Identifier rl = Identifier.tryParse(e.typeId());
            EntityType<?> type = rl != null
                    ? BuiltInRegistries.ENTITY_TYPE.get(rl).map(Holder::value).orElse(null)
                    : null;
            if (type != null && mc.level != null) {
                // A temporary entity of the type is created in the client level only to ask its
                // renderer for a texture; it is not added to the level here.
                Entity proto = type.create(mc.level, EntitySpawnReason.MOB_SUMMONED);
                if (proto != null) {
                    EntityRenderer<?, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(proto);
                    resolved = getLivingTexture(renderer, proto);
                }
            }
        } catch (Throwable ignored) { /* failed lookups fall back to the plain fill */ }
        // Clearing the whole map past 4096 entries caps its size; cleared types are simply
        // resolved again.
        if (TEXTURE_CACHE.size() > 4096) TEXTURE_CACHE.clear(); // bound growth
        TEXTURE_CACHE.put(e.typeId(), resolved != null ? resolved : MISSING);
        return resolved;
    }

    /**
     * Swaps the red and blue bytes into NativeImage's ABGR order, keeping alpha and green; for
     * example, 0xFF112233 becomes 0xFF332211.
     */
    private static int toAbgr(int argb) {
        return (argb & 0xFF000000) | ((argb & 0x00FF0000) >> 16) | (argb & 0x0000FF00) | ((argb & 0x000000FF) << 16);
    }
}
