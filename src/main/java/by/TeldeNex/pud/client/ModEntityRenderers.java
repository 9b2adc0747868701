/*
 * Registers client-side renderers for the mod's custom entity types when the game fires the
 * renderer registration event. The class subscribes automatically for the pu_dragon mod on the
 * client side only, so a dedicated server never loads these renderer classes through it. Each
 * entity type is paired with its renderer's constructor, which serves as the factory the game
 * calls with a renderer context.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.client.renderer.AuraRenderer;
import by.TeldeNex.pud.client.renderer.BeamRenderer;
import by.TeldeNex.pud.client.renderer.BreathProjectileRenderer;
import by.TeldeNex.pud.client.renderer.DecayZoneRenderer;
import by.TeldeNex.pud.client.renderer.GravityFieldRenderer;
import by.TeldeNex.pud.client.renderer.LaserGuidanceRenderer;
import by.TeldeNex.pud.client.renderer.LaserRenderer;
import by.TeldeNex.pud.client.renderer.MagicCircleRenderer;
import by.TeldeNex.pud.client.renderer.PlutoniumDomainRenderer;
import by.TeldeNex.pud.client.renderer.PlutoniumFireballRenderer;
import by.TeldeNex.pud.client.renderer.ShieldRenderer;
import by.TeldeNex.pud.client.renderer.ShockwaveRenderer;
import by.TeldeNex.pud.client.renderer.SkillEmitterRenderer;
import by.TeldeNex.pud.client.renderer.TacticalNukeArrowRenderer;
import by.TeldeNex.pud.client.renderer.WhiteHoleVisualRenderer;
import by.TeldeNex.pud.entity.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class ModEntityRenderers {

    /**
     * Each ModEntities holder is resolved with get() at event time, so the entity types must
     * already be registered when this event fires. Fifteen types are paired here, and any new
     * client-visible entity type needs its own line.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.SHOCKWAVE.get(), ShockwaveRenderer::new);
        event.registerEntityRenderer(ModEntities.BEAM.get(), BeamRenderer::new);
        event.registerEntityRenderer(ModEntities.AURA.get(), AuraRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIELD.get(), ShieldRenderer::new);
        event.registerEntityRenderer(ModEntities.WHITE_HOLE.get(), WhiteHoleVisualRenderer::new);
        event.registerEntityRenderer(ModEntities.MAGIC_CIRCLE.get(), MagicCircleRenderer::new);
        event.registerEntityRenderer(ModEntities.LASER_BEAM.get(), LaserRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_FIELD.get(), GravityFieldRenderer::new);
        event.registerEntityRenderer(ModEntities.BREATH_PROJECTILE.get(), BreathProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.DECAY_ZONE.get(), DecayZoneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLUTONIUM_DOMAIN.get(), PlutoniumDomainRenderer::new);
        event.registerEntityRenderer(ModEntities.LASER_GUIDANCE.get(), LaserGuidanceRenderer::new);
        event.registerEntityRenderer(ModEntities.TACTICAL_NUKE_ARROW.get(), TacticalNukeArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.PLUTONIUM_FIREBALL.get(), PlutoniumFireballRenderer::new);
        event.registerEntityRenderer(ModEntities.SKILL_EMITTER.get(), SkillEmitterRenderer::new);
    }
}
