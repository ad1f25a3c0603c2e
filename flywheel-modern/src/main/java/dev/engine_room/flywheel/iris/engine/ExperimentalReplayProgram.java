/*
 * Builds and runs one fullscreen replay shader against a shader pack's resources. It runs either
 * as a compute pipeline or as a fragment shader drawn with a generated fullscreen vertex shader.
 * The constructor preprocesses the source, discovers its binding layout, and wires uniforms,
 * storage buffers and named texture samplers to mutable fields through suppliers. dispatch and
 * draw set those fields and then call uniforms.update, so the suppliers read the current values.
 * The compute pipeline is built up front; the graphics shader is compiled on the first draw, and
 * its pipeline is rebuilt whenever the attachment formats change.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.NativeShaderPreprocessor;
import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.samplers.SamplerHeapLayout;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector3i;
import org.lwjgl.util.shaderc.Shaderc;

public final class ExperimentalReplayProgram implements AutoCloseable {

    // @formatter:off
    private static final List<String> SAMPLERS = List.of("saved0", "saved1", "saved2", "savedDepth", "saved5", "savedCloud", "backDepth", "color", "weather", "depth", "savedOpaque", "backColor", "savedMotion", "opaqueDepth", "saved0Main", "saved0Alt", "saved7Main", "saved7Alt", "_flw_depthRange");
    // @formatter:on
    private final String name;
    /**
     * The uniform values are pulled from the width, layer and height fields by suppliers
     * registered in the constructor.
     */
    private final BufferUniformHolder uniforms;
    private final ProgramResources resources;
    private final Map<PatchShaderType, String> sources;
    /**
     * Combined with depthCompare to form the pipeline's DepthStencilState.
     */
    private final boolean depth;
    private final CompareOp depthCompare;
    /**
     * Compiled lazily by the first draw and reused for every pipeline built after that.
     */
    private GraphicsShader shader;
    /**
     * Pipeline for the current attachment formats; draw replaces it when it sees different
     * formats.
     */
    private GraphicsPipeline graphics;
    private ComputePipeline compute;
    /**
     * The sampler suppliers read this map when the samplers are bound; a sampler name missing from
     * the map yields null.
     */
    private Map<String, GpuTextureView> textures = Map.of();
    /**
     * Provided as the uniform buffers; the texture overload of dispatch sets it to an empty map.
     */
    private Map<String, List<GpuBufferSlice>> buffers = Map.of();
    private final Vector2i viewport = new Vector2i();
    private int width;
    private int layer;
    private int height;

    public ExperimentalReplayProgram(IrisRenderingPipeline parent, String resource, boolean compute, boolean depth, Consumer<Compilation> extra, Set<String> external) {
        // Depth comparison defaults to always pass.
        this(parent, resource, compute, depth, extra, external, CompareOp.ALWAYS_PASS);
    }

    public ExperimentalReplayProgram(IrisRenderingPipeline parent, String resource, boolean compute, boolean depth, Consumer<Compilation> extra, Set<String> external, CompareOp depthCompare) {
        this.name = "flywheel_replay_" + resource.replace('.', '_');
        this.depth = depth;
        this.depthCompare = depthCompare;
        var source = DeferredReplayShaders.source(resource, extra);
        // The shader kind follows the compute flag: a compute shader or a fragment shader.
        source = NativeShaderPreprocessor.preprocessKind(source, this.name, compute ? Shaderc.shaderc_glsl_compute_shader : Shaderc.shaderc_glsl_fragment_shader, Map.of());
        if (compute) {
            this.sources = Map.of(PatchShaderType.COMPUTE, source);
        } else {
            // The vertex shader builds its corners from gl_VertexID alone, so no vertex buffer is
            // needed. Ids 0, 1, 2 and 3 give corners (0,0), (1,0), (1,1) and (0,1), mapped by
            // corner*2-1 to clip space; the index buffer passed to draw chooses which corners form
            // the triangles.
            this.sources = Map.of(PatchShaderType.FRAGMENT, source, PatchShaderType.VERTEX,
                    ShaderAssembly.assemble(ShaderAssembly.NO_EXTRA, List.of(new ShaderAssembly.RawSource(
                            "replay fullscreen vertex", """
                            void main() {
                                vec2 corner = vec2(gl_VertexID == 1 || gl_VertexID == 2 ? 1.0 : 0.0, gl_VertexID >= 2 ? 1.0 : 0.0);
                                gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
                            }
                            """))));
        }
        // The layout is discovered from the sources themselves, so the uniforms and resources
        // match what the shader declares.
        var layout = VulkanShaderPatcher.discover(this.sources).layout();
        this.uniforms = new BufferUniformHolder(layout);
        this.uniforms.uniform1i(UniformUpdateFrequency.CUSTOM, "width", () -> this.width);
        this.uniforms.uniform1i(UniformUpdateFrequency.CUSTOM, "layerIndex", () -> this.layer);
        this.uniforms.uniform2f(UniformUpdateFrequency.CUSTOM, "screenSize", () -> new Vector2f(this.width, this.height));
        // The shader always sees OIT as active.
        this.uniforms.uniform1b(UniformUpdateFrequency.CUSTOM, "flw_oitActive", () -> true);
        this.resources = new ProgramResources(parent.getPackSamplers(), layout);
        ((dev.engine_room.flywheel.iris.experimental.ExternalStorageBindings) (Object) this.resources).flywheel$externalStorage(external);
        this.resources.addStorageBuffers(parent.getStorageBuffers());
        this.resources.setUniformBuffers(() -> this.buffers);
        for (var sampler : SAMPLERS) {
            // Every name in SAMPLERS is bound with nearest filtering. The path prefix is
            // flywheel/oit/ for native_oit_depth.frag and flywheel/replay/ for any other resource.
            // Each texture is looked up in the textures field when it is bound.
            this.resources.addDrawTextureSampler(new SamplerHolder.TextureBinding("flywheel/" + (resource.equals("native_oit_depth.frag") ? "oit" : "replay") + "/" + sampler, () -> this.textures.get(sampler), () -> GlSampler.NEAREST), false, sampler);
        }
        // The resources are finished before any pipeline is created from them.
        this.resources.finish();
        if (compute) {
            this.compute = Iris.getRenderBackend().createComputePipeline(this.name, TransformPatcher.patchProgram(this.name, this.sources, this.resources, this.uniforms, null), this.resources, this.uniforms);
        }
    }

    public static void registerSamplers(IrisRenderingPipeline parent) {
        // The deferred OIT profile comes from the pack's programs; when there is none, no samplers
        // are registered.
        var profile = ((dev.engine_room.flywheel.iris.experimental.PackPrograms) (Object) ((ProgramFallbackResolver) ((IrisRenderingPipeline) parent).resolver).programs).flywheel$deferredOit();
        if (profile == null) {
            return;
        }
        //@formatter:off
        var samplers = switch (profile) {
            case SUNDIAL -> List.of("saved0", "saved1", "saved2", "savedDepth", "saved5", "savedCloud", "backDepth", "color", "weather", "depth");
            case SEUS, SEUS_HRR3 -> List.of("saved1", "saved2", "savedDepth", "savedOpaque", "backColor", "backDepth", "opaqueDepth", "depth", "color", "saved7Main", "saved7Alt", "saved0Main", "saved0Alt", "savedMotion");
            // This profile is rejected with an exception.
            case ITERATION -> throw new UnsupportedOperationException("Experimental Iris does not support iterationRP");
        };
        //@formatter:on
        for (var name : samplers) {
            // Registers each of the profile's samplers as a 2D sampler under the flywheel/replay/
            // prefix.
            parent.getPackSamplers().register(SamplerHeapLayout.Type.SAMPLER2D, "flywheel/replay/" + name, true);
        }
    }

    void dispatch(Map<String, List<GpuBufferSlice>> buffers, Vector3i groups) {
        this.buffers = buffers;
        // Uploads the uniform values read from the fields; the texture overload sets width and
        // height before calling here.
        this.uniforms.update(0, 0);
        Iris.getRenderBackend().commands().dispatch(this.compute, groups, null);
    }

    void dispatch(Map<String, GpuTextureView> textures, int width, int height, Vector3i groups) {
        this.textures = textures;
        this.width = width;
        this.height = height;
        // Passes an empty uniform buffer map.
        this.dispatch(Map.of(), groups);
    }

    public void draw(List<GpuTextureView> colors, GpuTextureView depth, Map<String, GpuTextureView> textures, GpuBuffer indices, GpuBufferSlice command, int layer) {
        this.textures = textures;
        // The size comes from the first color attachment, or from depth when there are no color
        // attachments.
        var reference = colors.isEmpty() ? depth : colors.getFirst();
        this.width = reference.getWidth(0);
        this.height = reference.getHeight(0);
        this.layer = layer;
        var description = this.graphics == null ? null : this.graphics.framebuffer();
        // The cached pipeline is reused only when the color count, each color format in order, and
        // the depth format all equal the current attachments.
        var matches = description != null && description.colorFormats().size() == colors.size() && description.depthFormat() == (depth == null ? null : depth.texture().getFormat());
        for (var i = 0; matches && i < colors.size(); i++) {
            matches = description.colorFormats().get(i) == colors.get(i).texture().getFormat();
        }
        if (!matches) {
            description = new FramebufferDescription(colors.stream().map(view -> view.texture().getFormat()).toList(), depth == null ? null : depth.texture().getFormat());
            if (this.graphics != null) {
                Iris.getRenderBackend().retire(this.graphics::close);
            }
            if (this.shader == null) {
                this.shader = Iris.getRenderBackend().createGraphicsShader(this.name, TransformPatcher.patchProgram(this.name, this.sources, this.resources, this.uniforms, null), this.resources, this.uniforms);
                // The uniform layout is resolved against the compiled shader before the first
                // uniform update.
                this.uniforms.resolveLayout(this.shader.getSource().layout());
            }
            var state = RenderPipeline.builder().withLocation(ResourceUtil.rl(this.name))
                    .withVertexShader(ResourceUtil.rl("iris/replay"))
                    .withFragmentShader(ResourceUtil.rl("iris/replay"))
                    .withDepthStencilState(new DepthStencilState(this.depthCompare, this.depth))
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .build();
            // Built from the new description, so later draws with the same formats skip this whole
            // branch.
            this.graphics = this.shader.createPipeline(new PipelineState(description, Collections.nCopies(colors.size(), null), List.of(), 0, state, false, null, List.of()));
        }
        // Runs after width, height and layer are set, so the uniform suppliers read this draw's
        // values.
        this.uniforms.update(0, 0);

        var backend = Iris.getRenderBackend();
        // Before the graphics stage, the barrier records reads of the pipeline and the indirect
        // command, and writes of each color attachment and the depth attachment.
        var sync = backend.createSync().read(this.graphics).read(command, SyncCommand.Access.INDIRECT);
        for (var i = 0; i < colors.size(); i++) {
            sync.write(colors.get(i), SyncCommand.Access.COLOR_ATTACHMENT);
        }
        if (depth != null) {
            sync.write(depth, SyncCommand.Access.DEPTH_ATTACHMENT);
        }
        sync.nextIs(SyncCommand.Stage.GRAPHICS).run();
        // The viewport covers the full reference size; one indexed indirect draw with 16-bit
        // indices is issued from command.
        try (var pass = backend.createRenderPass(this.name, description, colors, depth, this.viewport.set(this.width, this.height))) {
            pass.setIndexBuffer(indices, IndexType.SHORT);
            pass.bindPipeline(this.graphics);
            pass.drawIndexedIndirect(command, 1);
        }
    }

    @Override
    public void close() {
        // Each object is retired only if it exists: graphics and shader exist only after a draw,
        // and compute only for compute programs.
        if (this.graphics != null) {
            Iris.getRenderBackend().retire(this.graphics::close);
        }
        if (this.shader != null) {
            Iris.getRenderBackend().retire(this.shader::close);
        }
        if (this.compute != null) {
            Iris.getRenderBackend().retire(this.compute::close);
        }
    }
}
