/*
 * Builds the mod's client render pipelines once, as static fields, and passes every one of them to
 * the pipeline registration event. The pipelines come from three routes. effect and
 * effectWithExtraSampler put a pu_dragon shader pair on top of a shared translucent, textured
 * snippet. fx stamps out untextured vanilla position_color variants that differ only in blend,
 * depth test and primitive mode. A few pipelines are written out in full where their vertex format
 * or shaders fit neither template. Static fields initialize in textual order, so anything a helper
 * reads must be declared above its first caller; ModRenderTypes wraps these pipelines in render
 * types.
 */
package by.TeldeNex.pud.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Subscribes the static registerPipelines handler on the client side only, under the pu_dragon mod
 * id.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class ModRenderPipelines {
	/**
	 * The class holds only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private ModRenderPipelines() {}

	/**
	 * Draws untextured flat-colour quads with the vanilla position_color shaders and the LIGHTNING
	 * blend. Depth is tested less-or-equal but never written, and culling is off so both faces
	 * draw. It is built by hand rather than through fx, which would have placed it at
	 * pipeline/fx_solid instead of pu_dragon:pipeline/solid.
	 */
	public static final RenderPipeline PUD_SOLID = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
			.withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_color"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_color"))
			.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.withCull(false)
			.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/solid"))
			.build();

	/**
	 * Shared base for the effect pipelines: it fixes Sampler0, the POSITION_COLOR_TEX_LIGHTMAP
	 * quad format, translucent blending, a depth test without depth writes, and no culling. It
	 * names no shaders or location, so every pipeline built on it must add both. It must stay
	 * declared above the first effect(...) field, because those fields initialize in order and
	 * would otherwise read it while it is still null.
	 */
	public static final RenderPipeline.Snippet EFFECT_SNIPPET = RenderPipeline.builder(
					RenderPipelines.MATRICES_PROJECTION_SNIPPET,
					RenderPipelines.GLOBALS_SNIPPET
			)
			.withSampler("Sampler0")
			.withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.withCull(false)
	.buildSnippet();

	/**
	 * Each effect(name) call resolves both shaders to pu_dragon:core/name and the location to
	 * pu_dragon:pipeline/name; for example, "aura" gives core/aura and pipeline/aura.
	 */
	public static final RenderPipeline AURA = effect("aura");
	public static final RenderPipeline BEAM = effect("beam");
	public static final RenderPipeline GRAVITY = effect("gravity");
	public static final RenderPipeline LASER = effect("laser");
	public static final RenderPipeline MAGIC_CIRCLE = effect("magic_circle");
	public static final RenderPipeline PLUTONIUM_DOMAIN = effect("plutonium_domain");
	public static final RenderPipeline RADIAL_PULSE = effect("radial_pulse");
	/**
	 * Written out in full instead of through effect because it uses POSITION_TEX_COLOR, which
	 * orders its elements differently from the snippet's POSITION_COLOR_TEX_LIGHTMAP and has no
	 * lightmap. Vertices sent to it must follow that position, texture, colour order.
	 */
	public static final RenderPipeline RADIATION_NOISE_QUAD = RenderPipeline.builder(
					RenderPipelines.MATRICES_PROJECTION_SNIPPET,
					RenderPipelines.GLOBALS_SNIPPET
			)
			.withSampler("Sampler0")
			.withVertexShader(Identifier.fromNamespaceAndPath("pu_dragon", "core/radiation_noise"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("pu_dragon", "core/radiation_noise"))
			.withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.withCull(false)
			.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/radiation_noise_quad"))
			.build();
	public static final RenderPipeline SHIELD = effect("shield");
	public static final RenderPipeline SHOCKWAVE = effect("shockwave");
	public static final RenderPipeline SKILL_BREATH = effect("skill_breath");
	public static final RenderPipeline SKILL_CLAWS = effect("skill_claws");
	public static final RenderPipeline SKILL_DECAY = effect("skill_decay");
	public static final RenderPipeline SKILL_DOMAIN = effect("skill_domain");
	public static final RenderPipeline SKILL_FUSION = effect("skill_fusion");
	public static final RenderPipeline SKILL_GRAVITY = effect("skill_gravity");
	public static final RenderPipeline SKILL_HEAL = effect("skill_heal");
	public static final RenderPipeline SKILL_LASER = effect("skill_laser");
	public static final RenderPipeline SKILL_LEAP = effect("skill_leap");
	public static final RenderPipeline SKILL_NUCLEAR = effect("skill_nuclear");
	public static final RenderPipeline SKILL_OVERLOAD = effect("skill_overload");
	public static final RenderPipeline SKILL_PROJECTILE = effect("skill_projectile");
	public static final RenderPipeline SKILL_QUANTUM = effect("skill_quantum");
	public static final RenderPipeline SKILL_SHIELD = effect("skill_shield");
	public static final RenderPipeline SKILL_TACTICAL_NUKE = effect("skill_tactical_nuke");
	public static final RenderPipeline SKILL_WHITE_BREATH = effect("skill_white_breath");
	/**
	 * Works like an effect pipeline but adds a second sampler, MainSampler. ModRenderTypes.dual
	 * binds a texture under that exact name, so the two strings must match.
	 */
	public static final RenderPipeline WHITE_HOLE = effectWithExtraSampler("white_hole", "MainSampler");

	/**
	 * Builds an untextured position_color pipeline at pu_dragon:pipeline/fx_<name>. When depthTest
	 * is true, a fragment passes only at or nearer than the stored depth; when false, ALWAYS_PASS
	 * lets the effect show through geometry. Depth writes are off in both cases, so these draws
	 * never occlude later draws by depth.
	 */
	private static RenderPipeline fx(String name, BlendFunction blend, boolean depthTest, VertexFormat.Mode mode) {
		return RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
				.withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_color"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_color"))
				.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, mode)
				.withColorTargetState(new ColorTargetState(blend))
				.withDepthStencilState(new DepthStencilState(depthTest
						? CompareOp.LESS_THAN_OR_EQUAL
						: CompareOp.ALWAYS_PASS, false))
				.withCull(false)
				.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/fx_" + name))
				.build();
	}

	/**
	 * The names encode the arguments: add means the LIGHTNING blend, alpha means TRANSLUCENT,
	 * depth/nodepth sets the depth test, and strip, fan or lines sets the mode. For example,
	 * "add_depth_strip" gives pipeline/fx_add_depth_strip with LIGHTNING, LESS_THAN_OR_EQUAL and
	 * TRIANGLE_STRIP.
	 */
	public static final RenderPipeline FX_ADD_DEPTH_STRIP = fx("add_depth_strip", BlendFunction.LIGHTNING, true, VertexFormat.Mode.TRIANGLE_STRIP);
	public static final RenderPipeline FX_ADD_NODEPTH_STRIP = fx("add_nodepth_strip", BlendFunction.LIGHTNING, false, VertexFormat.Mode.TRIANGLE_STRIP);
	public static final RenderPipeline FX_ALPHA_DEPTH_STRIP = fx("alpha_depth_strip", BlendFunction.TRANSLUCENT, true, VertexFormat.Mode.TRIANGLE_STRIP);
	public static final RenderPipeline FX_ALPHA_NODEPTH_STRIP = fx("alpha_nodepth_strip", BlendFunction.TRANSLUCENT, false, VertexFormat.Mode.TRIANGLE_STRIP);
	public static final RenderPipeline FX_ADD_NODEPTH_FAN = fx("add_nodepth_fan", BlendFunction.LIGHTNING, false, VertexFormat.Mode.TRIANGLE_FAN);
	public static final RenderPipeline FX_ALPHA_NODEPTH_FAN = fx("alpha_nodepth_fan", BlendFunction.TRANSLUCENT, false, VertexFormat.Mode.TRIANGLE_FAN);
	/**
	 * DEBUG_LINES draws separate line segments, two vertices each, rather than triangles or quads.
	 */
	public static final RenderPipeline FX_ALPHA_NODEPTH_LINES = fx("alpha_nodepth_lines", BlendFunction.TRANSLUCENT, false, VertexFormat.Mode.DEBUG_LINES);
	public static final RenderPipeline FX_ADD_NODEPTH_LINES = fx("add_nodepth_lines", BlendFunction.LIGHTNING, false, VertexFormat.Mode.DEBUG_LINES);
	/**
	 * Built by hand because fx has no sampler and no texture coordinates. The vanilla
	 * position_tex_color shaders read Sampler0, which ModRenderTypes.FX_CRYSTAL binds to the
	 * crystal texture, and blending uses LIGHTNING.
	 */
	public static final RenderPipeline FX_CRYSTAL = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
			.withSampler("Sampler0")
			.withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"))
			.withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.withCull(false)
			.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/fx_crystal"))
			.build();

	/**
	 * Identical to FX_CRYSTAL except for TRANSLUCENT blending and its own location;
	 * ModRenderTypes.NUKE_BODY supplies the texture for its Sampler0.
	 */
	public static final RenderPipeline NUKE_BODY = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
			.withSampler("Sampler0")
			.withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/position_tex_color"))
			.withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.withCull(false)
			.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/nuke_body"))
			.build();

	/**
	 * The vertex and fragment stages both load from the same pu_dragon:core/<name> id. The extra
	 * sampler is added alongside the Sampler0 inherited from EFFECT_SNIPPET.
	 */
	private static RenderPipeline effectWithExtraSampler(String name, String extraSampler) {
		Identifier shader = Identifier.fromNamespaceAndPath("pu_dragon", "core/" + name);
		return RenderPipeline.builder(EFFECT_SNIPPET)
				.withSampler(extraSampler)
				.withVertexShader(shader)
				.withFragmentShader(shader)
				.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/" + name))
				.build();
	}

	/**
	 * Uses the same shader and location naming as effectWithExtraSampler but adds no sampler;
	 * everything else comes from EFFECT_SNIPPET.
	 */
	private static RenderPipeline effect(String name) {
		Identifier shader = Identifier.fromNamespaceAndPath("pu_dragon", "core/" + name);
		return RenderPipeline.builder(EFFECT_SNIPPET)
				.withVertexShader(shader)
				.withFragmentShader(shader)
				.withLocation(Identifier.fromNamespaceAndPath("pu_dragon", "pipeline/" + name))
				.build();
	}

	/**
	 * Hands each pipeline field declared above to the event, and the class has no other
	 * registration path. A new pipeline field therefore needs its own line here as well.
	 */
	@SubscribeEvent
	public static void registerPipelines(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(AURA);
		event.registerPipeline(BEAM);
		event.registerPipeline(GRAVITY);
		event.registerPipeline(LASER);
		event.registerPipeline(MAGIC_CIRCLE);
		event.registerPipeline(PLUTONIUM_DOMAIN);
		event.registerPipeline(RADIAL_PULSE);
		event.registerPipeline(RADIATION_NOISE_QUAD);
		event.registerPipeline(SHIELD);
		event.registerPipeline(SHOCKWAVE);
		event.registerPipeline(SKILL_BREATH);
		event.registerPipeline(SKILL_CLAWS);
		event.registerPipeline(SKILL_DECAY);
		event.registerPipeline(SKILL_DOMAIN);
		event.registerPipeline(SKILL_FUSION);
		event.registerPipeline(SKILL_GRAVITY);
		event.registerPipeline(SKILL_HEAL);
		event.registerPipeline(SKILL_LASER);
		event.registerPipeline(SKILL_LEAP);
		event.registerPipeline(SKILL_NUCLEAR);
		event.registerPipeline(SKILL_OVERLOAD);
		event.registerPipeline(SKILL_PROJECTILE);
		event.registerPipeline(SKILL_QUANTUM);
		event.registerPipeline(SKILL_SHIELD);
		event.registerPipeline(SKILL_TACTICAL_NUKE);
		event.registerPipeline(SKILL_WHITE_BREATH);
		event.registerPipeline(WHITE_HOLE);
		event.registerPipeline(PUD_SOLID);
		event.registerPipeline(FX_ADD_DEPTH_STRIP);
		event.registerPipeline(FX_ADD_NODEPTH_STRIP);
		event.registerPipeline(FX_ALPHA_DEPTH_STRIP);
		event.registerPipeline(FX_ALPHA_NODEPTH_STRIP);
		event.registerPipeline(FX_ADD_NODEPTH_FAN);
		event.registerPipeline(FX_ALPHA_NODEPTH_FAN);
		event.registerPipeline(FX_ALPHA_NODEPTH_LINES);
		event.registerPipeline(FX_ADD_NODEPTH_LINES);
		event.registerPipeline(FX_CRYSTAL);
		event.registerPipeline(NUKE_BODY);
	}


}
