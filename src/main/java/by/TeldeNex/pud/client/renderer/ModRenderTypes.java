/*
 * Wraps the pipelines from ModRenderPipelines in named render types, binds textures to the sampler
 * slots those pipelines read, and maps skill id strings to render types. Three helpers cover the
 * common cases: plain binds nothing, textured binds the soft glow mask to Sampler0, and dual binds
 * it to both Sampler0 and MainSampler. The remaining types are built inline with their own
 * texture. Every name gets a pu_dragon_ prefix, and each texture identifier must sit above the
 * fields that read it, because static fields initialize in textual order.
 */
package by.TeldeNex.pud.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class ModRenderTypes {
	private ModRenderTypes() {}

	/**
	 * Mask texture shared by textured, dual and RADIATION_NOISE_QUAD. It is declared first because
	 * those initializers read it while the class is still loading.
	 */
	public static final Identifier SOFT_MASK = Identifier.fromNamespaceAndPath("pu_dragon", "textures/effect/soft_glow.png");

	/**
	 * For example, textured("aura", ...) creates a type named pu_dragon_aura with SOFT_MASK on
	 * Sampler0.
	 */
	public static final RenderType AURA = textured("aura", ModRenderPipelines.AURA);
	public static final RenderType BEAM = textured("beam", ModRenderPipelines.BEAM);
	/**
	 * A plain type binds no texture. Only AURA, BEAM, SHIELD, SHOCKWAVE, RADIATION_NOISE_QUAD and
	 * WHITE_HOLE use SOFT_MASK.
	 */
	public static final RenderType GRAVITY = plain("gravity", ModRenderPipelines.GRAVITY);
	public static final RenderType LASER = plain("laser", ModRenderPipelines.LASER);
	public static final RenderType MAGIC_CIRCLE = plain("magic_circle", ModRenderPipelines.MAGIC_CIRCLE);
	public static final RenderType PLUTONIUM_DOMAIN = plain("plutonium_domain", ModRenderPipelines.PLUTONIUM_DOMAIN);
	public static final RenderType RADIAL_PULSE = plain("radial_pulse", ModRenderPipelines.RADIAL_PULSE);
	/**
	 * Binds the same mask as textured, but its pipeline expects POSITION_TEX_COLOR vertices, so
	 * callers must emit position, texture, colour in that order.
	 */
	public static final RenderType RADIATION_NOISE_QUAD = RenderType.create("pu_dragon_radiation_noise_quad",
			RenderSetup.builder(ModRenderPipelines.RADIATION_NOISE_QUAD)
					.withTexture("Sampler0", SOFT_MASK)
					.createRenderSetup());
	public static final RenderType SHIELD = textured("shield", ModRenderPipelines.SHIELD);
	public static final RenderType SHOCKWAVE = textured("shockwave", ModRenderPipelines.SHOCKWAVE);
	public static final RenderType SKILL_BREATH = plain("skill_breath", ModRenderPipelines.SKILL_BREATH);
	public static final RenderType SKILL_CLAWS = plain("skill_claws", ModRenderPipelines.SKILL_CLAWS);
	public static final RenderType SKILL_DECAY = plain("skill_decay", ModRenderPipelines.SKILL_DECAY);
	public static final RenderType SKILL_DOMAIN = plain("skill_domain", ModRenderPipelines.SKILL_DOMAIN);
	public static final RenderType SKILL_FUSION = plain("skill_fusion", ModRenderPipelines.SKILL_FUSION);
	public static final RenderType SKILL_GRAVITY = plain("skill_gravity", ModRenderPipelines.SKILL_GRAVITY);
	public static final RenderType SKILL_HEAL = plain("skill_heal", ModRenderPipelines.SKILL_HEAL);
	public static final RenderType SKILL_LASER = plain("skill_laser", ModRenderPipelines.SKILL_LASER);
	public static final RenderType SKILL_LEAP = plain("skill_leap", ModRenderPipelines.SKILL_LEAP);
	public static final RenderType SKILL_NUCLEAR = plain("skill_nuclear", ModRenderPipelines.SKILL_NUCLEAR);
	public static final RenderType SKILL_OVERLOAD = plain("skill_overload", ModRenderPipelines.SKILL_OVERLOAD);
	public static final RenderType SKILL_PROJECTILE = plain("skill_projectile", ModRenderPipelines.SKILL_PROJECTILE);
	public static final RenderType SKILL_QUANTUM = plain("skill_quantum", ModRenderPipelines.SKILL_QUANTUM);
	public static final RenderType SKILL_SHIELD = plain("skill_shield", ModRenderPipelines.SKILL_SHIELD);
	public static final RenderType SKILL_TACTICAL_NUKE = plain("skill_tactical_nuke", ModRenderPipelines.SKILL_TACTICAL_NUKE);
	public static final RenderType SKILL_WHITE_BREATH = plain("skill_white_breath", ModRenderPipelines.SKILL_WHITE_BREATH);
	/**
	 * dual fills both samplers that the WHITE_HOLE pipeline declares, Sampler0 and MainSampler,
	 * with the same mask.
	 */
	public static final RenderType WHITE_HOLE = dual("white_hole", ModRenderPipelines.WHITE_HOLE);
	/**
	 * Wraps PUD_SOLID under the name pu_dragon_solid_color.
	 */
	public static final RenderType SOLID_COLOR = plain("solid_color", ModRenderPipelines.PUD_SOLID);
	/**
	 * Must stay above FX_CRYSTAL, which reads it during static initialization.
	 */
	public static final Identifier CRYSTAL_TEXTURE = Identifier.fromNamespaceAndPath("pu_dragon", "textures/item/plutonium_crystal.png");
	public static final RenderType FX_ADD_DEPTH_STRIP = plain("fx_add_depth_strip", ModRenderPipelines.FX_ADD_DEPTH_STRIP);
	public static final RenderType FX_ADD_NODEPTH_STRIP = plain("fx_add_nodepth_strip", ModRenderPipelines.FX_ADD_NODEPTH_STRIP);
	public static final RenderType FX_ALPHA_DEPTH_STRIP = plain("fx_alpha_depth_strip", ModRenderPipelines.FX_ALPHA_DEPTH_STRIP);
	public static final RenderType FX_ALPHA_NODEPTH_STRIP = plain("fx_alpha_nodepth_strip", ModRenderPipelines.FX_ALPHA_NODEPTH_STRIP);
	public static final RenderType FX_ADD_NODEPTH_FAN = plain("fx_add_nodepth_fan", ModRenderPipelines.FX_ADD_NODEPTH_FAN);
	public static final RenderType FX_ALPHA_NODEPTH_FAN = plain("fx_alpha_nodepth_fan", ModRenderPipelines.FX_ALPHA_NODEPTH_FAN);
	public static final RenderType FX_ALPHA_NODEPTH_LINES = plain("fx_alpha_nodepth_lines", ModRenderPipelines.FX_ALPHA_NODEPTH_LINES);
	public static final RenderType FX_ADD_NODEPTH_LINES = plain("fx_add_nodepth_lines", ModRenderPipelines.FX_ADD_NODEPTH_LINES);
	/**
	 * Binds the crystal texture to the Sampler0 slot that the FX_CRYSTAL pipeline declares.
	 */
	public static final RenderType FX_CRYSTAL = RenderType.create("pu_dragon_fx_crystal",
			RenderSetup.builder(ModRenderPipelines.FX_CRYSTAL)
					.withTexture("Sampler0", CRYSTAL_TEXTURE)
					.createRenderSetup());

	/**
	 * Must stay above NUKE_BODY, which reads it during static initialization.
	 */
	public static final Identifier NUKE_TEXTURE = Identifier.fromNamespaceAndPath("pu_dragon", "textures/entity/nuke_body.png");
	public static final RenderType NUKE_BODY = RenderType.create("pu_dragon_nuke_body",
			RenderSetup.builder(ModRenderPipelines.NUKE_BODY)
					.withTexture("Sampler0", NUKE_TEXTURE)
					.createRenderSetup());

	/**
	 * Both null and any unmatched id fall back to RADIAL_PULSE. The explicit null check is needed
	 * because switching on a null String throws NullPointerException. Matching is exact and
	 * case-sensitive: "white_breath" gives SKILL_WHITE_BREATH, but "White_Breath" gives
	 * RADIAL_PULSE.
	 */
	public static RenderType bySkillId(String id) {
		if (id == null) {
			return RADIAL_PULSE;
		}
		return switch (id) {
			case "fusion" -> SKILL_FUSION;
			case "overload" -> SKILL_OVERLOAD;
			case "quantum" -> SKILL_QUANTUM;
			case "heal" -> SKILL_HEAL;
			case "decay" -> SKILL_DECAY;
			case "projectile" -> SKILL_PROJECTILE;
			case "breath" -> SKILL_BREATH;
			case "white_breath" -> SKILL_WHITE_BREATH;
			case "tactical_nuke" -> SKILL_TACTICAL_NUKE;
			case "claws" -> SKILL_CLAWS;
			case "nuclear" -> SKILL_NUCLEAR;
			case "leap" -> SKILL_LEAP;
			case "gravity" -> SKILL_GRAVITY;
			case "laser" -> SKILL_LASER;
			case "shield" -> SKILL_SHIELD;
			case "domain" -> SKILL_DOMAIN;
			default -> RADIAL_PULSE;
		};
	}

	/**
	 * Names the type pu_dragon_<name> and binds SOFT_MASK to Sampler0.
	 */
	private static RenderType textured(String name, RenderPipeline pipeline) {
		return RenderType.create("pu_dragon_" + name, RenderSetup.builder(pipeline).withTexture("Sampler0", SOFT_MASK).createRenderSetup());
	}

	/**
	 * For pipelines that read two samplers; both receive the same mask texture.
	 */
	private static RenderType dual(String name, RenderPipeline pipeline) {
		return RenderType.create("pu_dragon_" + name, RenderSetup.builder(pipeline)
				.withTexture("Sampler0", SOFT_MASK)
				.withTexture("MainSampler", SOFT_MASK)
				.createRenderSetup());
	}

	/**
	 * Creates pu_dragon_<name> from the pipeline alone, with no texture binding.
	 */
	private static RenderType plain(String name, RenderPipeline pipeline) {
		return RenderType.create("pu_dragon_" + name, RenderSetup.builder(pipeline).createRenderSetup());
	}
}
