/*
 * Builds per-frame indirect draw data for guest instancers and runs a GPU culling compute pass
 * over it. cull gives each instancer that has draws a slice of the visible-instance and command
 * ranges by running totals. It then uploads one command per draw, a table mapping
 * instancer-ordered draw slots to command positions, and six frustum planes. Next it groups
 * instancers by instance type, uploads one record per instancer and dispatches that type's
 * pipeline, which is compiled once and kept. close retires every GPU resource through the render
 * backend.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.NativeShaderPreprocessor;
import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.backend.compile.component.InstanceStructComponent;
import dev.engine_room.flywheel.backend.compile.component.SsboInstanceComponent;
import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedDraw;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3i;
import org.joml.Vector4f;
import org.lwjgl.util.shaderc.Shaderc;

/** Culls guest instancers on the GPU with one compute dispatch per instance type. */
final class ExperimentalCulling implements AutoCloseable {
    static final int COMMAND_BYTES = 48; // Twelve 32-bit words per indirect draw command.

    /**
     * The per-instancer record is a 64-byte pose, 16 bytes of bounds and two 16-byte blocks of
     * four ints each: 64 + 16 + 16 + 16 = 112.
     */
    private static final int MODEL_BYTES = 112;

    /**
     * One compiled program per instance type, created on first use and reused across frames; only
     * its models list is rebuilt each cull.
     */
    private final Map<InstanceType<?>, Program> programs = new HashMap<>();
    /**
     * Offsets from the latest cull, kept until remove or close.
     */
    private final Map<ExperimentalInstancer<?>, Data> data = new HashMap<>();
    /**
     * Six frustum planes of four floats each: 6 × 4 × 4 = 96 bytes.
     */
    private final ByteBuffer parameters = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder());
    /**
     * CPU staging for commands; it is replaced by a larger buffer when a frame needs more room,
     * and it never shrinks.
     */
    private ByteBuffer commandData = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());

    private GpuBuffer visible;
    private GpuBuffer commands;
    private GpuBuffer drawIndices;
    private ByteBuffer drawIndexData = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder());
    /**
     * Identity-keyed, so each draw object maps to its own position in the draws list even if two
     * draws compare equal.
     */
    private final Map<InstancedDraw, Integer> commandIndices = new IdentityHashMap<>();

    /**
     * Keeps the old buffer if it is large enough, else makes one of at least 256 bytes. The old
     * buffer goes to the backend's retire instead of being closed at once, and callers rewrite
     * whatever they read afterwards.
     */
    private static GpuBuffer grow(GpuBuffer old, long bytes, String name) {
        if (old != null && old.size() >= bytes) {
            return old;
        }
        GpuBuffer next = Iris.getRenderBackend().createStorageBuffer(name, Math.max(256L, bytes), null);
        if (old != null) {
            Iris.getRenderBackend().retire(((UncheckedAutoCloseable) old)::close);
        }
        return next;
    }

    void cull(Collection<ExperimentalInstancer<?>> instancers, List<InstancedDraw> draws, Matrix4fc viewProjection) {
        for (Program program : programs.values()) {
            program.models.clear();
        }
        // Running totals give each instancer contiguous ranges. With A (10 instances, 2 draws)
        // then B (5 instances, 3 draws), A gets bases 0 and 0 and B gets 10 and 2, ending at
        // totals 15 and 5. addExact throws ArithmeticException instead of wrapping.
        int instanceCount = 0;
        int drawCount = 0;
        for (var instancer : instancers) {
            if (instancer.draws().isEmpty()) {
                continue;
            }

            Program program = programs.computeIfAbsent(instancer.type, Program::new);
            program.models.add(instancer);
            Data model = data.computeIfAbsent(instancer, $ -> new Data());
            model.visibleBase = instanceCount;
            model.commandBase = drawCount;
            instanceCount = Math.addExact(instanceCount, instancer.instanceCount());
            drawCount = Math.addExact(drawCount, instancer.draws().size());
        }
        // With nothing to draw, buffer growth, uploads and dispatches are all skipped this frame.
        if (drawCount == 0) {
            return;
        }

        // One 32-bit word per instance.
        visible = grow(visible, instanceCount * 4L, "flywheel visible guest instances");
        commands = grow(commands, drawCount * (long) COMMAND_BYTES, "flywheel guest draw commands");
        drawIndices = grow(drawIndices, drawCount * 4L, "flywheel guest model draws");
        if (commandData.capacity() < Math.multiplyExact(drawCount, COMMAND_BYTES)) {
            commandData = ByteBuffer.allocateDirect(Math.multiplyExact(drawCount, COMMAND_BYTES)).order(ByteOrder.nativeOrder());
        }
        if (drawIndexData.capacity() < Math.multiplyExact(drawCount, 4)) {
            drawIndexData = ByteBuffer.allocateDirect(Math.multiplyExact(drawCount, 4)).order(ByteOrder.nativeOrder());
        }
        commandData.clear();
        commandIndices.clear();
        // Commands follow the order of the draws list. The first five words follow the indexed
        // indirect draw layout, with the instance count written as zero and the first instance set
        // to the instancer's visibleBase. The rest carry the matrix index, packed material, tags
        // (zero when absent) and the type id shifted into the upper 16 bits.
        for (int i = 0; i < draws.size(); i++) {
            var draw = draws.get(i);
            var instancer = (ExperimentalInstancer<?>) draw.instancer();
            Data model = data.get(instancer);
            commandIndices.put(draw, i);
            commandData.putInt(draw.mesh().indexCount()).putInt(0).putInt(draw.mesh().firstIndex())
                .putInt(draw.mesh().baseVertex()).putInt(model.visibleBase).putInt(0)
                .putInt(instancer.environment.matrixIndex())
                .putInt(MaterialEncoder.packUberShader(draw.material()))
                .putInt(MaterialEncoder.packProperties(draw.material()))
                .putInt(draw.tags() == null ? 0 : draw.tags().itemTag())
                .putInt(draw.tags() == null ? 0 : draw.tags().drawTag())
                .putInt(instancer.typeId << 16);
        }
        drawIndexData.clear();
        // Walks the instancers in the same order as the base assignment above, so slot commandBase
        // + k holds the command position of that instancer's k-th draw.
        for (var instancer : instancers) {
            for (var draw : instancer.draws()) {
                drawIndexData.putInt(commandIndices.get(draw));
            }
        }
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        // The slice length comes from position() before flip() runs, because arguments are
        // evaluated left to right; flip then sets the limit to that length and rewinds.
        encoder.writeToBuffer(commands.slice(0, commandData.position()), commandData.flip());
        encoder.writeToBuffer(drawIndices.slice(0, drawIndexData.position()), drawIndexData.flip());

        parameters.clear();
        var plane = new Vector4f();
        var projection = new Matrix4f(viewProjection);
        // JOML derives each clipping plane from the view-projection matrix; planes are packed as
        // x, y, z, w floats.
        for (int i = 0; i < 6; i++) {
            projection.frustumPlane(i, plane);
            parameters.putFloat(plane.x).putFloat(plane.y).putFloat(plane.z).putFloat(plane.w);
        }
        parameters.flip();
        GpuBufferSlice params = encoder.transientMemory().uploadGpu(parameters,
            RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment(), 128);

        for (var program : programs.values()) {
            if (program.models.isEmpty()) {
                continue;
            }
            // Models of one type are packed back to back, so model k's record starts at k × 112
            // bytes.
            int bytes = Math.multiplyExact(program.models.size(), MODEL_BYTES);
            program.modelBuffer = grow(program.modelBuffer, bytes, "flywheel guest culling models");
            if (program.modelData.capacity() < bytes) {
                program.modelData = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            }
            program.modelData.clear();
            int maxInstances = 0;
            for (var instancer : program.models) {
                Data model = data.get(instancer);
                // Embedded environments carry their own pose; everything else uses the identity.
                var pose = instancer.environment instanceof EmbeddedEnvironment embedded
                    ? new Matrix4f(embedded.pose()) : new Matrix4f();
                int start = program.modelData.position();
                // This JOML overload writes at an absolute index and leaves the position
                // untouched, hence the explicit advance past the 16 floats.
                pose.get(start, program.modelData);
                program.modelData.position(start + 64);
                program.modelData.putFloat(instancer.bounds.x()).putFloat(instancer.bounds.y())
                    .putFloat(instancer.bounds.z()).putFloat(instancer.bounds.w());
                // baseWord and strideWords locate this instancer's data in the bound instance
                // storage, and the two bases point it at its ranges in the visible and command
                // buffers.
                program.modelData.putInt(instancer.baseWord()).putInt(model.visibleBase)
                    .putInt(model.commandBase).putInt(instancer.strideWords());
                // The two trailing zeros pad the record to 112 bytes.
                program.modelData.putInt(instancer.instanceCount()).putInt(instancer.draws().size()).putInt(0).putInt(0);
                maxInstances = Math.max(maxInstances, instancer.instanceCount());
            }
            encoder.writeToBuffer(program.modelBuffer.slice(0, bytes), program.modelData.flip());
            // Assigned before dispatch because the pipeline's resources read this field through
            // the lambda set up in the Program constructor. Only the first model's instance
            // storage is bound for the whole group.
            program.buffers = Map.of(
                "InstanceBuffer", List.of(program.models.getFirst().instanceTexels().slice()),
                "_FlwVisibleInstances", List.of(visible.slice()),
                "_FlwGuestCommands", List.of(commands.slice()),
                "_FlwGuestModels", List.of(program.modelBuffer.slice()),
                "_FlwGuestCull", List.of(params),
                "_FlwGuestDrawIndices", List.of(drawIndices.slice()));
            // X covers the largest instancer in groups of 64, rounded up, so 130 instances give 3
            // groups; Y has one row per model.
            Iris.getRenderBackend().commands().dispatch(program.pipeline, new Vector3i((maxInstances + 63) / 64,
                program.models.size(), 1), null);
        }
    }

    GpuBuffer visible() {
        return visible;
    }

    GpuBuffer commands() {
        return commands;
    }

    /**
     * Drops only the offsets; program model lists are rebuilt on every cull.
     */
    void remove(ExperimentalInstancer<?> instancer) {
        data.remove(instancer);
    }

    /**
     * Buffers and pipelines go through the backend's retire rather than closing directly, and the
     * cleared maps make a later cull compile programs anew.
     */
    @Override
    public void close() {
        if (visible != null) {
            Iris.getRenderBackend().retire(((UncheckedAutoCloseable) visible)::close);
        }
        if (commands != null) {
            Iris.getRenderBackend().retire(((UncheckedAutoCloseable) commands)::close);
        }
        if (drawIndices != null) {
            Iris.getRenderBackend().retire(((UncheckedAutoCloseable) drawIndices)::close);
        }
        for (var program : programs.values()) {
            if (program.modelBuffer != null) {
                Iris.getRenderBackend().retire(((UncheckedAutoCloseable) program.modelBuffer)::close);
            }
            Iris.getRenderBackend().retire(program.pipeline::close);
        }
        data.clear();
        commandIndices.clear();
        programs.clear();
    }

    /**
     * Start offsets, in instances and in draws, of one instancer's ranges in the shared visible
     * and command buffers.
     */
    static final class Data {
        int visibleBase;
        int commandBase;
    }

    private static final class Program {
        final ComputePipeline pipeline;
        final List<ExperimentalInstancer<?>> models = new ArrayList<>();
        ByteBuffer modelData = ByteBuffer.allocateDirect(MODEL_BYTES).order(ByteOrder.nativeOrder());
        GpuBuffer modelBuffer;
        /**
         * Storage bindings for the latest dispatch, replaced each cull.
         */
        Map<String, List<GpuBufferSlice>> buffers = Map.of();

        /**
         * Needs the current pipeline to be an IrisRenderingPipeline, whose pack samplers seed the
         * program resources.
         */
        Program(InstanceType<?> type) {
            // Joins the instance struct, instance storage access, the type's cull function and the
            // shared guest culling body into one compute source.
            String source = ShaderAssembly.assemble(compilation -> {
            }, List.of(new InstanceStructComponent(type), new SsboInstanceComponent(type),
                FlwPrograms.SOURCES.get(type.cullShader()),
                FlwPrograms.SOURCES.get(ResourceUtil.rl("iris/guest_cull.comp"))));
            source = NativeShaderPreprocessor.preprocessKind(source, "flywheel:iris/cull", Shaderc.shaderc_glsl_compute_shader, Map.of());
            Map<PatchShaderType, String> sources = Map.of(PatchShaderType.COMPUTE, source);
            ShaderResourceLayout layout = VulkanShaderPatcher.discover(sources).layout();
            IrisRenderingPipeline parent = (IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable();
            BufferUniformHolder uniforms = new BufferUniformHolder(layout);
            ProgramResources resources = new ProgramResources(parent.getPackSamplers(), layout);
            ((dev.engine_room.flywheel.iris.experimental.ExternalStorageBindings) (Object) resources).flywheel$externalStorage(Set.of("InstanceBuffer", "_FlwVisibleInstances",
                "_FlwGuestCommands", "_FlwGuestModels", "_FlwGuestDrawIndices"));
            // The lambda reads the buffers field each time it is called, so it returns whichever
            // map cull assigned last.
            resources.setUniformBuffers(() -> buffers);
            resources.finish();
            // The patched compute source becomes the pipeline this program keeps until close.
            var patched = TransformPatcher.patchProgram("flywheel_iris_cull", sources, resources, uniforms, null);
            pipeline = Iris.getRenderBackend().createComputePipeline("flywheel:iris/cull", patched, resources, uniforms);
        }
    }
}
