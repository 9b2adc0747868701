/*
 * Plays one impact at a point. It makes a sound audible about twice the radius, an optional block
 * shockwave and area camera shakes. Ground hits also get a burst of smoke, explosion and flame
 * particles placed on the surface below the point. Shake strength grows with the square of power,
 * and ground impacts get a stronger, longer main shake plus a wider trailing echo.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 落点冲击反馈：统一提供“爆炸音效 + 方块物理冲击波 + 范围镜头震动 + 落点地面烟尘/火光”。
 *
 * <p>只调用既有 API（{@link BlastPhysics#applyShockwave}、
 * {@link ModNetwork#sendAreaCameraShake}、{@link LocalBroadcast#sound}），不新增破坏规则。
 *
 * <p>分两档：
 * <ul>
 *   <li>{@link Type#SKY}：空中落点——音效 + 冲击波 + 镜头震动。</li>
 *   <li>{@link Type#GROUND}：地面落点——镜头震动更强并叠加回波，另加一圈地面烟尘/爆点/火焰粒子。</li>
 * </ul>
 */
public final class ImpactFx {
    public enum Type { SKY, GROUND }

    private ImpactFx() {}

    /**
     * @param power 爆炸威力，用于镜头震动与冲击波强度分级
     */
    public static void impact(ServerLevel level, double x, double y, double z,
                              double radius, float power, Type type) {
        // A null level or a non-positive radius produces nothing at all, not even sound.
        if (level == null || radius <= 0) return;

        // 1) 爆炸音效：可闻半径为 radius×2
        LocalBroadcast.sound(level, x, y, z, radius * 2.0,
                (SoundEvent) ModSounds.NUKE_EXPLOSION.get(), SoundSource.BLOCKS, 1.0F);

        // 2) 方块物理冲击波：半径上限 40
        if (ModConfig.blastPhysicsEnabled) {
            // The shockwave radius is capped at 40 whatever the impact radius, and its strength is
            // 35% of power.
            BlastPhysics.applyShockwave(level, new Vec3(x, y, z),
                    Math.min(radius, 40.0), power * 0.35F);
        }

        // 3) 范围镜头震动：主震 + 地面落点的滞后回波
        float mainIntensity = power * power * 0.22F;
        // Example with power 4: 4 x 4 x 0.22 = 3.52, raised to about 4.05 for GROUND. The echo
        // below then uses about 1.42 for 22 ticks over 1.3 times the radius.
        if (type == Type.GROUND) mainIntensity *= 1.15F;
        int mainTicks = type == Type.GROUND ? 8 : 6;
        ModNetwork.sendAreaCameraShake(level, x, y, z, radius, mainIntensity, mainTicks);
        if (type == Type.GROUND) {
            // 低而长的地面滞后回波
            ModNetwork.sendAreaCameraShake(level, x, y, z, radius * 1.3,
                    mainIntensity * 0.35F, 22);
        }

        // 4) 地面扬尘 + 爆点（仅 GROUND）
        if (type == Type.GROUND && ModConfig.effectProjectileFx) {
            // The ground is searched downward from the impact height. If none is found within
            // range, all particles are skipped.
            int groundY = findGroundY(level, x, z, y);
            if (groundY > Integer.MIN_VALUE) {
                // 地面扬尘
                level.sendParticles(ParticleTypes.LARGE_SMOKE, x, groundY + 0.6, z,
                        16, radius * 0.08, 0.30, radius * 0.08, 0.03);
                // 贴地爆点
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, groundY + 2, z,
                        1, 0, 0, 0, 0);
                // 火舌：贴地一圈向外喷射的火焰
                for (int i = 0; i < 8; i++) {
                    // Eight angles 45 degrees apart place flames on a one-block ring, and each
                    // burst's spread values lean along the same angle.
                    double a = 2.0 * Math.PI * i / 8.0;
                    level.sendParticles(ParticleTypes.FLAME, x + Math.cos(a) * 1.0, groundY + 0.5,
                            z + Math.sin(a) * 1.0, 4,
                            Math.cos(a) * 0.8, 0.1, Math.sin(a) * 0.8, 0.05);
                }
            }
        }
    }

    /** 自 y 起向下 48 格内找第一个实心非基岩方块的上方一格；失败返回 MIN_VALUE。 */
    private static int findGroundY(ServerLevel level, double x, double z, double fromY) {
        int sx = Mth.floor(x);
        int sz = Mth.floor(z);
        // Checks at most 48 blocks, from floor(fromY) down to floor(fromY) - 47. Bedrock is passed
        // over, so the result is never the block above bedrock.
        for (int sy = Mth.floor(fromY); sy > Mth.floor(fromY) - 48; sy--) {
            BlockState st = level.getBlockState(new BlockPos(sx, sy, sz));
            if (st.isSolid() && !st.is(Blocks.BEDROCK)) {
                return sy + 1;
            }
        }
        // Integer.MIN_VALUE is the not-found value that impact tests against.
        return Integer.MIN_VALUE;
    }
}
