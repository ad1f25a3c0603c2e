/*
 * Draws instances with its own compiled programs and resolves order-independent transparency into
 * its own targets. `render` drops empty instancers, uploads the rest, flushes the mesh pool,
 * element buffer and light data, and then draws the opaque and cutout materials. `renderOit` draws
 * with the buffers that `render` last flushed and does not flush them itself. When
 * order-independent draws or a terrain replay are pending, it runs the phases of
 * `PipelineCompiler.OitMode` into `GuestOitTargets`, composites the result onto the world
 * framebuffer, and then draws the translucent materials. Programs are compiled on first use and
 * cached per `ProgramKey`.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.VertexList;
import dev.engine_room.flywheel.backend.Samplers;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.engine_room.flywheel.backend.compile.component.BufferTextureInstanceComponent;
import dev.engine_room.flywheel.backend.compile.component.InstanceStructComponent;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.CommonCrumbling;
import dev.engine_room.flywheel.backend.engine.CrumblingTextures;
import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.MeshVertexExtras;
import dev.engine_room.flywheel.backend.engine.NativeChunkOit;
import dev.engine_room.flywheel.backend.engine.TextureBinder;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedDraw;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedInstancer;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedLight;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.TextureBuffer;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.array.VertexAttribute;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/**
 * The draw manager used without a shader pack: draws the instances with CrankShaft's own
 * programs (the guest contract's material, light and cutout code on the mesh pool's vertices),
 * and the order-independent ones in an OIT pass of its own (depth range, coefficients, evaluate,
 * then a composite onto the main framebuffer). While a {@link NativeChunkOit} plan is open, each
 * phase first replays the translucent terrain, whose merged programs read the targets bound here.
 */
public final class NativeInstancedDrawManager extends DrawManager<InstancedInstancer<?>> {
	/**
	 * The texture unit where the instance buffer is bound before each draw; `ProgramKey.compile`
	 * points the `_flw_instances` sampler at the same unit.
	 */
	private static final int INSTANCE_UNIT = 3;
	/**
	 * Units passed to `light.bind` on every draw pass; each compiled program sets its light
	 * samplers to the same two numbers, so changing one side alone breaks lighting.
	 */
	private static final int LIGHT_LUT_UNIT = 4;
	private static final int LIGHT_SECTIONS_UNIT = 5;
	/**
	 * Only fragment programs compiled for an OIT phase get this library; direct and crumbling
	 * programs write `gl_FragColor` instead.
	 */
	private static final ResourceLocation CHUNK_OIT = ResourceUtil.rl("internal/oit/chunk_oit.frag");
	/**
	 * Attribute locations 0 to 5 are fixed, so the vertex array bound to the mesh pool has to
	 * supply them at these indices. The model and normal matrix uniforms exist only under
	 * `FLW_EMBEDDED`.
	 */
	private static final String VERTEX = """
			layout(location = 0) in vec3 _flw_aPos;
			layout(location = 1) in vec4 _flw_aColor;
			layout(location = 2) in vec2 _flw_aTexCoord;
			layout(location = 3) in vec2 _flw_aOverlay;
			layout(location = 4) in vec2 _flw_aLight;
			layout(location = 5) in vec3 _flw_aNormal;
			uniform vec3 _flw_originRelToCameraRel;
			uniform int _flw_baseInstance;
			#ifdef FLW_EMBEDDED
			uniform mat4 _flw_modelMatrixUniform;
			uniform mat3 _flw_normalMatrixUniform;
			#endif
			""";
	/**
	 * Light coordinates are shifted by half a texel of a 256-wide lightmap; a light value of 240
	 * becomes 248 / 256 = 0.96875. Tangent and clip outputs are zeroed, and the position is offset
	 * by `_flw_originRelToCameraRel` before projection.
	 */
	private static final String VERTEX_MAIN = """
			void main() {
			    _flw_unpackMaterialProperties(_flw_packedMaterial.y, flw_material);
			    flw_vertexPos = vec4(_flw_aPos, 1.0);
			    flw_vertexColor = _flw_aColor;
			    flw_vertexTexCoord = _flw_aTexCoord;
			    flw_vertexOverlay = ivec2(_flw_aOverlay);
			    flw_vertexLight = (_flw_aLight + 8.0) / 256.0;
			    flw_vertexNormal = _flw_aNormal;
			    flw_instanceVertex(_flw_unpackInstance(_flw_baseInstance + gl_InstanceID));
			    flw_materialVertex();
			#ifdef FLW_EMBEDDED
			    _flw_modelMatrix = _flw_modelMatrixUniform;
			    _flw_normalMatrix = _flw_normalMatrixUniform;
			    flw_vertexPos = _flw_modelMatrix * flw_vertexPos;
			    flw_vertexNormal = _flw_normalMatrix * flw_vertexNormal;
			#endif
			    flw_vertexNormal = normalize(flw_vertexNormal);
			    clrwl_vertexTangent = vec4(0.0);
			    _flw_clipSlidPos = vec3(0.0);
			    _flw_clipPlane = vec4(0.0);
			    gl_Position = gl_ModelViewProjectionMatrix * vec4(flw_vertexPos.xyz + _flw_originRelToCameraRel, 1.0);
			}
			""";
	/**
	 * An overlay alpha of 1 keeps the texture colour and 0 replaces it with the overlay colour.
	 * The result is then multiplied by the lightmap and fogged. Under an OIT phase the colour goes
	 * through the chunk OIT writer instead of straight to the framebuffer.
	 */
	private static final String FRAGMENT_MAIN = """
			void main() {
			    vec4 color;
			    vec2 light;
			    float ao;
			    vec4 overlay;
			    clrwl_computeFragment(texture(flw_diffuseTex, flw_vertexTexCoord), color, light, ao, overlay);
			    color.rgb = mix(overlay.rgb, color.rgb, overlay.a);
			    color *= texture(flw_lightTex, light);
			    color = flw_fogFilter(color);
			#ifdef _FLW_OIT_LIBRARY
			    _flw_writeChunkOit(color);
			#else
			    gl_FragColor = color;
			#endif
			}
			""";

	/**
	 * One entry per mesh of each initialized instancer; entries are removed once they report
	 * themselves deleted.
	 */
	private final List<InstancedDraw> draws = new ArrayList<>();
	private final MeshPool meshes = new MeshPool(new NoExtras());
	private final GlVertexArray vao = GlVertexArray.create();
	private final GlVertexArray fullscreen = GlVertexArray.create();
	private final TextureBuffer instances = new TextureBuffer();
	private final InstancedLight light = new InstancedLight();
	/**
	 * Keyed on everything that changes the generated source, so each combination compiles once for
	 * the manager's lifetime.
	 */
	private final Map<ProgramKey, GlProgram> programs = new HashMap<>();
	/** One coefficient set of rank 3 (16 bins in 4 layers), one accumulated colour. */
	private final GuestOitTargets targets = new GuestOitTargets(new int[] { 3 }, new int[] { GL30.GL_RGBA16F });
	/**
	 * Built lazily on the first OIT pass.
	 */
	private GlProgram composite;
	/** Copy of the world depth the OIT targets test against, and its size. */
	private int depth;
	private int depthWidth;
	private int depthHeight;

	/**
	 * The pool is bound to the vertex array once here; only its element buffer is reattached each
	 * frame.
	 */
	public NativeInstancedDrawManager() {
		meshes.bind(vao);
	}

	@Override
	protected <I extends Instance> InstancedInstancer<I> create(InstancerKey<I> key) {
		return new InstancedInstancer<>(key, new AbstractInstancer.Recreate<>(key, this));
	}

	@Override
	protected <I extends Instance> void initialize(InstancerKey<I> key, InstancedInstancer<?> instancer) {
		// Each mesh of the model becomes its own draw, sharing the instancer and carrying the
		// mesh's index within the model.
		instancer.init();
		var parts = key.model().meshes();
		for (int i = 0; i < parts.size(); i++) {
			var part = parts.get(i);
			var draw = new InstancedDraw(instancer, meshes.alloc(part.mesh()), new GroupKey<>(key.type(), key.environment()), part.material(), key.bias(), i);
			draws.add(draw);
			instancer.addDrawCall(draw);
		}
	}

	/** Uploads what changed, then draws every material but the translucent and order-independent ones. */
	@Override
	public void render(LightStorage lightStorage, EnvironmentStorage environmentStorage) {
		super.render(lightStorage, environmentStorage);
		// Instancers left with no instances are deleted and removed from the map; every other
		// instancer uploads its changed data.
		instancers.values().removeIf(instancer -> {
			if (instancer.instanceCount() == 0) {
				instancer.delete();
				return true;
			}
			instancer.updateBuffer();
			return false;
		});
		draws.removeIf(InstancedDraw::deleted);
		meshes.flush();
		// The element buffer is reattached after the flush, so the vertex array uses the pool's
		// current index buffer.
		vao.setElementBuffer(meshes.indexBuffer());
		light.flush(lightStorage);
		// The restore state puts back the GL state the draws change when the block ends.
		try (var ignored = GlStateTracker.getRestoreState()) {
			drawAll(transparency -> transparency != Transparency.TRANSLUCENT && transparency != Transparency.ORDER_INDEPENDENT, null);
		}
	}

	/** The OIT pass when there is order-independent work or terrain to replay, then the translucent materials. */
	@Override
	public void renderOit(LightStorage lightStorage, EnvironmentStorage environmentStorage) {
		try (var ignored = GlStateTracker.getRestoreState()) {
			// Only draws that have instances count, so a manager holding only empty
			// order-independent draws skips the pass unless terrain is being replayed.
			if (NativeChunkOit.active() || draws.stream().anyMatch(draw -> draw.material().transparency() == Transparency.ORDER_INDEPENDENT
					&& draw.instancer().instanceCount() > 0)) {
				orderIndependent();
			}
			// Translucent materials are drawn after the composite, so they blend over the resolved
			// order-independent colour.
			drawAll(transparency -> transparency == Transparency.TRANSLUCENT, null);
		}
	}

	private void orderIndependent() {
		// The world framebuffer and viewport are saved, because each phase rebinds them and the
		// `finally` block and the composite need the originals.
		int world = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		int[] viewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		// The texture the terrain samples (the block atlas), bound before each replay since the
		// instances bind their own.
		int terrainTexture = GlStateManager.field_179174_p[0].field_179059_b;
		// The depth copy comes first because `targets.prepare` attaches it. The targets are sized
		// to the viewport's width and height at origin 0, 0.
		copyDepth(world, viewport);
		targets.prepare(world, depth, 0, 0, viewport[2], viewport[3]);
		// These bindings stay in place across all phases, so programs in later phases can sample
		// the depth range and coefficients.
		GL45.glBindTextureUnit(Samplers.DEPTH_RANGE.number, targets.depthRange());
		GL45.glBindTextureUnit(Samplers.COEFFICIENTS.number, targets.coefficients(0));
		try {
			// Each phase draws into its own framebuffer of the targets, and the viewport is reset
			// to the targets' full size each time.
			for (var mode : PipelineCompiler.OitMode.values()) {
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, switch (mode) {
					case DEPTH_RANGE -> targets.depthRangeFbo();
					case GENERATE_COEFFICIENTS -> targets.coefficientsFbo();
					case EVALUATE -> targets.accumulateFbo();
				});
				GL11.glViewport(0, 0, viewport[2], viewport[3]);
				// The terrain replay runs before this manager's draws in every phase and with
				// unbound program and vertex array. Afterwards the light and overlay textures are
				// reset, since the replay may leave other textures bound.
				if (NativeChunkOit.active()) {
					// The terrain draws as the game left it: no program, no vertex array.
					GlStateTracker.bindProgram(0);
					GlStateTracker.bindVao(0);
					MaterialRenderState.resetTexture();
					GlStateManager.func_179144_i(terrainTexture);
					NativeChunkOit.replay(mode);
					TextureBinder.resetLightAndOverlay();
				}
				// As the merged terrain programs draw: depth tested, not written, summed (the
				// depth range keeps the maximum).
				GlStateManager.func_179126_j();
				GlStateManager.func_179143_c(GL11.GL_LEQUAL);
				GlStateManager.func_179147_l();
				GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
				// The depth range phase blends with MAX; every other phase adds.
				int equation = mode == PipelineCompiler.OitMode.DEPTH_RANGE ? GL14.GL_MAX : GL14.GL_FUNC_ADD;
				GL20.glBlendEquationSeparate(equation, equation);
				drawAll(transparency -> transparency == Transparency.ORDER_INDEPENDENT, mode);
			}
		} finally {
			// These restores run in `finally`, so even a failing phase leaves the blend equation,
			// framebuffer and viewport as they were found.
			GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, world);
			GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		}
		// The composite's `_flw_accumulated` sampler shares the depth range's unit. That works
		// because the accumulated texture replaces the depth range binding below, once the phases
		// no longer need it.
		if (composite == null) {
			composite = GuestPrograms.fullscreen("#version 330 core\n" + FlwPrograms.SOURCES.get(ResourceUtil.rl("internal/oit/composite.frag")).source());
			composite.setInt("_flw_coefficients", Samplers.COEFFICIENTS.number);
			composite.setInt("_flw_accumulated", Samplers.DEPTH_RANGE.number);
		}
		GL45.glBindTextureUnit(Samplers.DEPTH_RANGE.number, targets.accumulate(0));
		GlStateManager.func_179097_i();
		// Blend factors ONE and ONE_MINUS_SRC_ALPHA treat the composite output as premultiplied
		// colour over the world.
		GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
		composite.bind();
		fullscreen.bindForDraw();
		// Three vertices, a single triangle drawn with the fullscreen program.
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		// These calls set the state left for the translucent draws that follow in `renderOit`.
		GlStateManager.func_179126_j();
		GlStateManager.func_179132_a(true);
		GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
		GlStateManager.func_179084_k();
	}

	/** Copies the depth of the world framebuffer's viewport into the texture the OIT targets attach. */
	private void copyDepth(int world, int[] viewport) {
		// The texture is recreated only when missing or when the viewport size changes; a resize
		// from 1920x1080 to 1280x720 deletes the old texture and allocates a new one. The storage
		// is immutable, so it cannot be resized in place.
		if (depth == 0 || depthWidth != viewport[2] || depthHeight != viewport[3]) {
			if (depth != 0) {
				GL11.glDeleteTextures(depth);
			}
			depth = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
			GL45.glTextureStorage2D(depth, 1, GL14.GL_DEPTH_COMPONENT24, viewport[2], viewport[3]);
			depthWidth = viewport[2];
			depthHeight = viewport[3];
		}
		// The read framebuffer binding is saved and put back after the copy. The copy reads from
		// the viewport's origin in the world framebuffer and writes to 0, 0 in the texture.
		int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, world);
		GL45.glCopyTextureSubImage2D(depth, 0, 0, 0, viewport[0], viewport[1], viewport[2], viewport[3]);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
	}

	/**
	 * Draws every draw whose material's transparency passes, with its material's state: blending
	 * and all outside OIT, only texture and write mask (never depth) in an OIT phase.
	 */
	private void drawAll(Predicate<Transparency> which, PipelineCompiler.OitMode mode) {
		// Uniforms, light textures and the vertex array are bound once for the whole loop rather
		// than per draw.
		Uniforms.bindAll();
		TextureBinder.bindLightAndOverlay();
		light.bind(LIGHT_LUT_UNIT, LIGHT_SECTIONS_UNIT);
		vao.bindForDraw();
		for (var draw : draws) {
			var material = draw.material();
			// Draws whose instancer is empty are skipped even when their transparency matches.
			if (!which.test(material.transparency()) || draw.instancer().instanceCount() == 0) {
				continue;
			}
			if (mode == null) {
				MaterialRenderState.setup(material);
			} else {
				MaterialRenderState.setupOit(material);
				// Inside an OIT phase the depth mask is turned off after the material setup, so no
				// material can make these draws write depth.
				GlStateManager.func_179132_a(false);
			}
			// Base instance 0 draws every instance of the draw.
			draw(draw, material, mode, false, 0);
		}
		MaterialRenderState.resetTexture();
		TextureBinder.resetLightAndOverlay();
	}

	/** Draws all instances, or with {@code crumbling} the one at {@code instance}, with the draw's program. */
	private void draw(InstancedDraw draw, Material material, PipelineCompiler.OitMode mode, boolean crumbling, int instance) {
		var environment = draw.groupKey().environment();
		// The key includes the OIT phase and the crumbling flag, so the same material compiles up
		// to five variants: direct, crumbling, and one per phase.
		var program = programs.computeIfAbsent(new ProgramKey(draw.groupKey().instanceType(), material.shaders().vertexSource(),
				material.shaders().fragmentSource(), material.light().source(), material.cutout().source(), material.fog().source(),
				environment.contextShader() == ContextShader.EMBEDDED, mode, crumbling), ProgramKey::compile);
		program.bind();
		// The offset is computed on every draw from the current frame's camera and render origin.
		// It adds the camera's eye height back to the y component.
		var manager = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		var context = manager.currentFrameContext();
		var origin = manager.renderOrigin();
		var camera = context.camera();
		var eye = camera.func_174824_e(context.partialTick());
		// From the camera's feet, which the world is drawn relative to, to the render origin.
		program.setVec3("_flw_originRelToCameraRel", (float) (origin.func_177958_n() - eye.field_72450_a),
				(float) (origin.func_177956_o() - eye.field_72448_b + camera.func_70047_e()), (float) (origin.func_177952_p() - eye.field_72449_c));
		// Only the y component carries the packed material properties; the vertex main reads it
		// from `.y`.
		program.setUVec2("_flw_packedMaterial", 0, MaterialEncoder.packProperties(material));
		// With crumbling, `gl_InstanceID` starts at 0 for the single drawn instance, so adding
		// this index selects that instance's data in the buffer.
		program.setInt("_flw_baseInstance", instance);
		environment.setupDraw(program);
		// The draw binds the instance buffer to whichever unit is active, so `INSTANCE_UNIT` is
		// made active first. Afterwards the unit that `GlStateManager` tracks is made active
		// again.
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + INSTANCE_UNIT);
		if (crumbling) {
			draw.renderOne(instances);
		} else {
			draw.render(instances);
		}
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + GlStateManager.field_179162_o);
	}

	@Override
	public void renderCrumbling(List<Engine.CrumblingBlock> crumblingBlocks) {
		// Only instancers of this manager's type are kept. With nothing breaking, the method
		// returns before any GL state is touched.
		var breaking = doCrumblingSort(crumblingBlocks, state -> state instanceof InstancedInstancer<?> instancer ? instancer : null);
		if (breaking.isEmpty()) {
			return;
		}
		try (var ignored = GlStateTracker.getRestoreState()) {
			Uniforms.bindAll();
			TextureBinder.bindLightAndOverlay();
			light.bind(LIGHT_LUT_UNIT, LIGHT_SECTIONS_UNIT);
			vao.bindForDraw();
			for (var byStage : breaking.values()) {
				for (var stage : byStage.int2ObjectEntrySet()) {
					for (var pair : stage.getValue()) {
						for (var draw : pair.getFirst().draws()) {
							// Each draw gets a crumbling material derived from its own material,
							// and the breaking texture is chosen by the stage key.
							var builder = SimpleMaterial.builder();
							CommonCrumbling.applyCrumblingProperties(builder, draw.material());
							var material = builder.build();
							MaterialRenderState.setup(material);
							TextureBinder.bind(CrumblingTextures.BREAKING_LOCATIONS[stage.getIntKey()]);
							draw(draw, material, null, true, pair.getSecond().index);
						}
					}
				}
			}
			MaterialRenderState.resetTexture();
			TextureBinder.resetLightAndOverlay();
		}
	}

	@Override
	public MeshPool meshPool() {
		return meshes;
	}

	@Override
	public void triggerFallback() {
		// The guest backends are disabled before the renderer call.
		GuestBackends.disable();
		Minecraft.func_71410_x().field_71438_f.func_72712_a();
	}

	@Override
	public void delete() {
		// Every GL object this manager created is freed. The composite program and the depth
		// texture are deleted only if an OIT pass created them.
		instancers.values().forEach(InstancedInstancer::delete);
		super.delete();
		draws.clear();
		meshes.delete();
		vao.delete();
		fullscreen.delete();
		instances.delete();
		light.delete();
		programs.values().forEach(GlProgram::delete);
		programs.clear();
		targets.delete();
		if (composite != null) {
			composite.delete();
		}
		if (depth != 0) {
			GL11.glDeleteTextures(depth);
		}
	}

	/** One program per instance type, material shaders, context, OIT phase (null outside OIT) and crumbling. */
	private record ProgramKey(InstanceType<?> type, ResourceLocation vertex, ResourceLocation fragment, ResourceLocation light,
							  ResourceLocation cutout, ResourceLocation fog, boolean embedded, PipelineCompiler.OitMode mode,
							  boolean crumbling) {
		/**
		 * The vertex source is concatenated before the crumbling and OIT defines are added, so the
		 * vertex shader sees only `FLW_EMBEDDED` while the fragment shader sees all the defines.
		 */
		private GlProgram compile() {
			var defines = new Compilation();
			if (embedded) {
				defines.define("FLW_EMBEDDED");
			}
			var vertexSource = GuestShaderTemplates.HEADER + defines.assembledSource() + VERTEX + "out " + GuestContractShaders.VARYINGS
					+ GuestContractShaders.vertexLibrary(vertex) + new InstanceStructComponent(type).source()
					+ new BufferTextureInstanceComponent(type).source() + GuestContractShaders.library(type.vertexShader()) + VERTEX_MAIN;
			if (crumbling) {
				defines.define("_FLW_GUEST_CRUMBLING");
			}
			if (mode != null) {
				defines.define(mode.define);
				defines.define("_FLW_OIT_LIBRARY");
			}
			var fragmentSource = GuestShaderTemplates.HEADER + defines.assembledSource() + GuestContractShaders.fragmentLibrary(fragment, light, cutout)
					+ GuestContractShaders.library(mode == null ? new ResourceLocation[] { fog } : new ResourceLocation[] { fog, CHUNK_OIT }) + FRAGMENT_MAIN;
			// The debug name is the instance type's vertex shader followed by "(direct)",
			// "(crumbling)" or the OIT phase.
			var name = type.vertexShader() + " (" + (mode == null ? crumbling ? "crumbling" : "direct" : mode) + ")";
			int vertexShader = Compilation.compile(GL20.GL_VERTEX_SHADER, name, vertexSource);
			int fragmentShader = 0;
			// Both shaders are deleted once linking is attempted, whether or not it succeeded. The
			// fragment shader is deleted only if its compile returned before an exception.
			try {
				fragmentShader = Compilation.compile(GL20.GL_FRAGMENT_SHADER, name, fragmentSource);
				var program = new GlProgram(FlwPrograms.linkOit(name, vertexShader, fragmentShader));
				program.setInt("flw_diffuseTex", Samplers.DIFFUSE.number);
				program.setInt("flw_overlayTex", Samplers.OVERLAY.number);
				program.setInt("flw_lightTex", Samplers.LIGHT.number);
				program.setInt("_flw_instances", INSTANCE_UNIT);
				program.setInt("_flw_lightLut", LIGHT_LUT_UNIT);
				program.setInt("_flw_lightSections", LIGHT_SECTIONS_UNIT);
				program.setInt("_flw_depthRange", Samplers.DEPTH_RANGE.number);
				program.setInt("_flw_coefficients", Samplers.COEFFICIENTS.number);
				// Vanilla shades the faces of entities and blocks by direction.
				program.setInt("_flw_packOldLighting", 1);
				Uniforms.setUniformBlockBindings(program);
				return program;
			} finally {
				GL20.glDeleteShader(vertexShader);
				if (fragmentShader != 0) {
					GL20.glDeleteShader(fragmentShader);
				}
			}
		}
	}

	/** The pool's meshes carry no per-vertex data beyond their own. */
	private static final class NoExtras implements MeshVertexExtras {
		@Override
		public int stride() {
			return 0;
		}

		@Override
		public List<VertexAttribute> attributes() {
			return List.of();
		}

		@Override
		public boolean prepare() {
			return false;
		}

		@Override
		public void write(Mesh mesh, VertexList vertexList, long ptr) {
		}
	}
}
