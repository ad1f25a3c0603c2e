/*
 * Turns GLSL source into preprocessed text with shaderc's preprocessor, targeting OpenGL 4.5.
 * Callers may pass a RenderPearl shader type, a GL stage constant or a raw shaderc kind with a
 * macro map, and every path ends in preprocessKind. Includes are resolved by name through a
 * per-call cache that reads files under shaders/include/ from the resource manager. Device
 * capability macros come from the current render device. Native handles, callbacks and cached
 * includes are all released in a finally block, whether preprocessing succeeds or throws.
 */
package dev.engine_room.flywheel.backend.compile;

import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;
import static org.lwjgl.opengl.GL40.GL_TESS_CONTROL_SHADER;
import static org.lwjgl.opengl.GL40.GL_TESS_EVALUATION_SHADER;
import static org.lwjgl.opengl.GL43.GL_COMPUTE_SHADER;
import static org.lwjgl.opengl.NVMeshShader.GL_MESH_SHADER_NV;
import static org.lwjgl.opengl.NVMeshShader.GL_TASK_SHADER_NV;
import static org.lwjgl.system.MemoryUtil.memFree;
import static org.lwjgl.system.MemoryUtil.memUTF8;
import static org.lwjgl.util.shaderc.Shaderc.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.shaderc.ShadercIncludeResolve;
import org.lwjgl.util.shaderc.ShadercIncludeResultRelease;

/**
 * Runs shader sources through the shaderc preprocessor, resolving includes from {@code shaders/include/}.
 */
public final class NativeShaderPreprocessor {
    /**
     * Held as one Function instance so each computeIfAbsent call in the include callback reuses
     * it.
     */
    private static final Function<String, ShaderSource.CachedIncludeSource> INCLUDE_LOADER = NativeShaderPreprocessor::loadInclude;

    private NativeShaderPreprocessor() {
    }

    public static String preprocess(String source, String label, ShaderType type, ShaderDefines defines) {
        // Only VERTEX maps to the vertex stage; every other ShaderType is preprocessed as a
        // fragment shader.
        return preprocess(source, label, type == ShaderType.VERTEX ? GL_VERTEX_SHADER : GL_FRAGMENT_SHADER, defines);
    }

    public static String preprocess(String source, String label, int glShaderType, ShaderDefines defines) {
        // Unknown GL stage constants throw before any native handle is allocated, so nothing leaks
        // on that path.
        int kind = switch (glShaderType) {
            case GL_VERTEX_SHADER -> shaderc_glsl_vertex_shader;
            case GL_FRAGMENT_SHADER -> shaderc_glsl_fragment_shader;
            case GL_COMPUTE_SHADER -> shaderc_glsl_compute_shader;
            case GL_MESH_SHADER_NV -> shaderc_glsl_mesh_shader;
            case GL_TASK_SHADER_NV -> shaderc_glsl_task_shader;
            case GL_GEOMETRY_SHADER -> shaderc_glsl_geometry_shader;
            case GL_TESS_CONTROL_SHADER -> shaderc_glsl_tess_control_shader;
            case GL_TESS_EVALUATION_SHADER -> shaderc_glsl_tess_evaluation_shader;
            default -> throw new IllegalArgumentException("Unknown native shader stage: " + glShaderType);
        };
        // The defines are copied into a fresh map so that flags can be added to it. Each flag
        // becomes a macro with an empty value, and a flag with the same name as a valued define
        // replaces that value.
        Map<String, String> macros = new HashMap<>(defines.values());
        defines.flags().forEach(flag -> macros.put(flag, ""));
        return preprocessKind(source, label, kind, macros);
    }

    public static String preprocessKind(String source, String label, int kind, Map<String, String> defines) {
        Map<String, ShaderSource.CachedIncludeSource> includes = new HashMap<>();
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        // Zero means no result exists yet, so the finally block skips releasing one when
        // compilation never ran or threw first.
        long result = 0;
        // Each distinct requested name is loaded at most once per call. A file included twice
        // hands shaderc the same cached result pointer, which is why the release callback does
        // nothing.
        ShadercIncludeResolve includeResolve = ShadercIncludeResolve.create((context, requested, includeType, requester, depth) -> {
            String name = memUTF8(requested);
            ShaderSource.CachedIncludeSource cached = includes.computeIfAbsent(name, INCLUDE_LOADER);
            return cached.includeResultPtr();
        });
        // Cached includes are freed together after preprocessing.
        ShadercIncludeResultRelease includeRelease = ShadercIncludeResultRelease.create((context, includeResult) -> {
        });
        // The source is copied off-heap without a null terminator; shaderc takes its length from
        // the buffer. The buffer is freed in the finally block.
        ByteBuffer sourceBuffer = memUTF8(source, false);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            shaderc_compile_options_set_target_env(options, shaderc_target_env_opengl, shaderc_env_version_opengl_4_5);
            shaderc_compile_options_set_include_callbacks(options, includeResolve, includeRelease, 0);
            for (Map.Entry<String, String> define : defines.entrySet()) {
                shaderc_compile_options_add_macro_definition(options, define.getKey(), define.getValue());
            }
            // Device macros are added after the caller's macros and are empty-valued, like flags.
            DeviceInfo device = RenderSystem.getDevice().getDeviceInfo();
            if (device.isZZeroToOne()) {
                shaderc_compile_options_add_macro_definition(options, "RENDERPEARL_DEPTH_IS_ZERO_TO_ONE", "");
            }
            if (device.features().shaderDrawParameters()) {
                shaderc_compile_options_add_macro_definition(options, "RENDERPEARL_INSTANCE_INDEX_INCLUDES_BASE_INSTANCE", "");
            }
            if (device.hintsAndWorkarounds().isExplicitDepthRequired()) {
                shaderc_compile_options_add_macro_definition(options, "RENDERPEARL_EXPLICIT_DEPTH_INVARIANCE", "");
            }
            result = shaderc_compile_into_preprocessed_text(
                    compiler,
                    sourceBuffer,
                    kind,
                    stack.UTF8(label),
                    stack.UTF8("main"),
                    options);
            // On failure the shaderc error text, including any include error message produced by
            // loadInclude, goes into the exception.
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                throw new IllegalStateException("Could not preprocess " + label + ": "
                        + shaderc_result_get_error_message(result));
            }
            // The bytes are copied into a Java String before the result is released in the finally
            // block.
            return memUTF8(shaderc_result_get_bytes(result));
        } finally {
            memFree(sourceBuffer);
            if (result != 0) {
                shaderc_result_release(result);
            }
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
            includeResolve.close();
            includeRelease.close();
            // Includes are closed last, after every shaderc object that received their result
            // pointers has been released.
            includes.values().forEach(ShaderSource.CachedIncludeSource::close);
        }
    }

    /**
     * The name is parsed as an Identifier and prefixed, so "flywheel:foo.glsl" is read from
     * "flywheel:shaders/include/foo.glsl". A bad identifier, a missing resource or a read failure
     * becomes an error include instead of an exception, and shaderc then reports it as a failed
     * include.
     */
    private static ShaderSource.CachedIncludeSource loadInclude(String name) {
        try {
            Identifier id = Identifier.parse(name);
            Resource resource = Minecraft.getInstance().getResourceManager()
                    .getResource(id.withPrefix("shaders/include/"))
                    .orElseThrow();
            try (InputStream stream = resource.open()) {
                return ShaderSource.CachedIncludeSource.create(
                        id,
                        new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException exception) {
            return ShaderSource.CachedIncludeSource.createError(
                    "Could not read include " + name + ": " + exception.getMessage());
        }
    }
}
