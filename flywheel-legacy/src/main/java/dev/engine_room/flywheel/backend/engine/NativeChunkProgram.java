/*
 * Builds a GL program that draws chunk geometry through the OIT fragment stage while reusing the
 * vertex shader of an existing native chunk program, and keeps that program's uniform values in
 * step with it. `create` takes the vertex and fragment shaders attached to the original program.
 * It merges the native fragment source with the OIT fragment source for the given mode through
 * `NativeChunkShader.transform`, links the result with the original vertex shader, and records
 * which uniforms exist in both programs. Each `bind` must receive the same original handle,
 * because it copies every recorded uniform from that program into the new one. The merged fragment
 * shader object is deleted after linking, but the reused vertex shader stays with the original
 * program.
 */
package dev.engine_room.flywheel.backend.engine;

import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.glBindFragDataLocation;
import static org.lwjgl.opengl.GL31.GL_ACTIVE_UNIFORM_BLOCKS;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.Samplers;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestPrograms;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslPreprocessor;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.util.ArrayList;

import org.lwjgl.system.MemoryStack;

final class NativeChunkProgram {
    private final GlProgram program;
    private final NativeUniform[] uniforms;
    /**
     * Set only after a successful `glValidateProgram`, so validation runs once per instance; a
     * failed validation leaves it false and the next bind tries again.
     */
    private boolean validated;

    private NativeChunkProgram(GlProgram program, NativeUniform[] uniforms) {
        this.program = program;
        this.uniforms = uniforms;
    }

    /**
     * The program is bound first because the `glUniform*` writes in `NativeUniform.copy` go to the
     * currently bound program. Values are copied on every call so that changes made to the
     * original program between draws reach the OIT program.
     */
    void bind(int original) {
        program.bind();

        for (var uniform : uniforms) {
            uniform.copy(original);
        }

        // Validation comes after the uniform copy because `glValidateProgram` checks the program
        // against the current GL state, including the sampler units that the copied values select.
        if (!validated) {
            glValidateProgram(program.handle());
            if (glGetProgrami(program.handle(), GL_VALIDATE_STATUS) == GL_FALSE) {
                throw new IllegalStateException("Native terrain OIT validation: " + glGetProgramInfoLog(program.handle()));
            }
            validated = true;
        }
    }

    void delete() {
        program.delete();
    }

    /**
     * A program handle of 0 is rejected because there are no shaders to take from it. Programs
     * with any active uniform block are rejected because only plain uniforms are mirrored later.
     */
    static NativeChunkProgram create(int original, PipelineCompiler.OitMode mode) {
        if (Boolean.getBoolean("flywheel.nativeChunkOitDebug")) {
            FlwBackend.LOGGER.info("Native terrain OIT compile: program={}, phase={}", original, mode);
        }
        if (original == 0) {
            throw new UnsupportedOperationException("Native terrain OIT requires a programmable renderer");
        }
        if (glGetProgrami(original, GL_ACTIVE_UNIFORM_BLOCKS) != 0) {
            throw new UnsupportedOperationException("Native terrain uniform blocks need an explicit binding contract");
        }

        var vertex = shader(original, GL_VERTEX_SHADER);
        var fragment = shader(original, GL_FRAGMENT_SHADER);
        // Only the source of the fragment shader attached to the Flywheel OIT program for this
        // mode is used; that program itself is not linked into the result.
        var oitFragment = shader(FlwPrograms.chunkOitPrograms().get(mode).handle(), GL_FRAGMENT_SHADER);
        var oitSource = GlslPreprocessor.preprocess(glGetShaderSource(oitFragment));
        // Each source is preprocessed before the merge, and the merged shader is declared at the
        // highest GLSL version that `GlCompat` reports.
        var merged = NativeChunkShader.transform(GlslPreprocessor.preprocess(glGetShaderSource(vertex)),
                GlslPreprocessor.preprocess(glGetShaderSource(fragment)),
                oitSource, GlCompat.MAX_GLSL_VERSION.version);
        var fragmentHandle = GuestPrograms.compile(GL_FRAGMENT_SHADER, merged);
        int handle = glCreateProgram();
        // On any exception or error the half-built program is deleted and the throwable is
        // rethrown. The `finally` deletes the merged fragment shader in both outcomes, and an
        // attached shader only goes away once it is detached, so the linked program keeps it.
        try {
            glAttachShader(handle, vertex);
            glAttachShader(handle, fragmentHandle);
            // Keep the native program's attribute locations so its vertex shader can be reused as is
            try (var stack = MemoryStack.stackPush()) {
                var size = stack.mallocInt(1);
                var type = stack.mallocInt(1);
                int count = glGetProgrami(original, GL_ACTIVE_ATTRIBUTES);
                int maxLength = glGetProgrami(original, GL_ACTIVE_ATTRIBUTE_MAX_LENGTH);
                // Attribute bindings must be set before linking to take effect. Names starting
                // with `gl_` are built-ins that `glBindAttribLocation` refuses, so they are
                // skipped.
                for (int i = 0; i < count; i++) {
                    var name = glGetActiveAttrib(original, i, maxLength, size, type);
                    if (!name.startsWith("gl_")) {
                        glBindAttribLocation(handle, glGetAttribLocation(original, name), name);
                    }
                }
            }
            // Both names are bound to output 0. A binding for a name the linked shader does not
            // declare is ignored, so the same calls serve each OIT mode. `_flw_coeffs0` to
            // `_flw_coeffs3` go to outputs 0 to 3.
            glBindFragDataLocation(handle, 0, "_flw_depthRange_out");
            glBindFragDataLocation(handle, 0, "_flw_accumulate");
            for (int i = 0; i < 4; i++) {
                glBindFragDataLocation(handle, i, "_flw_coeffs" + i);
            }
            glLinkProgram(handle);
            if (glGetProgrami(handle, GL_LINK_STATUS) == GL_FALSE) {
                throw new IllegalStateException("Native terrain OIT link: " + glGetProgramInfoLog(handle));
            }

            // Uniform block bindings and sampler units are assigned once, right after a successful
            // link, with the new program bound.
            var oitProgram = new GlProgram(handle);
            oitProgram.bind();
            Uniforms.setUniformBlockBindings(oitProgram);
            oitProgram.setSamplerBinding("_flw_depthRange", Samplers.DEPTH_RANGE);
            oitProgram.setSamplerBinding("_flw_coefficients", Samplers.COEFFICIENTS);
            oitProgram.setSamplerBinding("_flw_blueNoise", Samplers.NOISE);
            // The uniform table is built after linking because locations in the new program exist
            // only then.
            return new NativeChunkProgram(oitProgram, uniforms(original, handle));
        } catch (RuntimeException | Error error) {
            glDeleteProgram(handle);
            throw error;
        } finally {
            glDeleteShader(fragmentHandle);
        }
    }

    /**
     * Returns the first shader attached to `program` whose type matches. It throws if there is no
     * such shader. The buffer is sized from `GL_ATTACHED_SHADERS`, so every attached shader is
     * checked.
     */
    private static int shader(int program, int type) {
        try (var stack = MemoryStack.stackPush()) {
            var shaders = stack.mallocInt(glGetProgrami(program, GL_ATTACHED_SHADERS));
            glGetAttachedShaders(program, null, shaders);
            while (shaders.hasRemaining()) {
                var shader = shaders.get();
                if (glGetShaderi(shader, GL_SHADER_TYPE) == type) {
                    return shader;
                }
            }
        }
        throw new IllegalStateException("Native chunk program lost its shader source");
    }

    /**
     * Pairs each active uniform of the original program with its location in the target program.
     * GL reports an array as `name[0]` with its length, so each element is looked up on its own:
     * `u_Offsets[0]` with size 3 yields `u_Offsets[0]`, `u_Offsets[1]` and `u_Offsets[2]`. A size
     * of 1 uses the reported name unchanged. Uniforms the target lacks (location -1, e.g.
     * optimised away) are left out.
     */
    private static NativeUniform[] uniforms(int original, int target) {
        var result = new ArrayList<NativeUniform>();
        try (var stack = MemoryStack.stackPush()) {
            var size = stack.mallocInt(1);
            var type = stack.mallocInt(1);
            int count = glGetProgrami(original, GL_ACTIVE_UNIFORMS);
            int maxLength = glGetProgrami(original, GL_ACTIVE_UNIFORM_MAX_LENGTH);
            for (int i = 0; i < count; i++) {
                var name = glGetActiveUniform(original, i, maxLength, size, type);
                int arraySize = size.get(0);
                if (Boolean.getBoolean("flywheel.nativeChunkOitDebug")) {
                    FlwBackend.LOGGER.info("Native terrain uniform: name={}, type={}, count={}", name, type.get(0), arraySize);
                }
                var base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
                for (int j = 0; j < arraySize; j++) {
                    var child = arraySize == 1 ? name : base + "[" + j + "]";
                    int to = glGetUniformLocation(target, child);
                    if (to >= 0) {
                        result.add(new NativeUniform(glGetUniformLocation(original, child), to, type.get(0)));
                    }
                }
            }
        }
        return result.toArray(NativeUniform[]::new);
    }

    /**
     * `from` is the location in the original program, `to` is the location in the OIT program, and
     * `type` is the GL element type. `copy` reads with `glGetUniform*v`, which names the source
     * program explicitly, so only the target has to be bound.
     */
    private record NativeUniform(int from, int to, int type) {
        void copy(int original) {
            try (var stack = MemoryStack.stackPush()) {
                // Sixteen floats hold the largest supported type, a mat4. Matrices are uploaded
                // untransposed because `glGetUniformfv` returns them in the same column-major
                // order that `glUniformMatrix*fv` expects.
                var floats = stack.mallocFloat(16);
                switch (type) {
                    case GL_FLOAT -> {
                        glGetUniformfv(original, from, floats);
                        glUniform1f(to, floats.get(0));
                    }
                    case GL_FLOAT_VEC2 -> {
                        glGetUniformfv(original, from, floats);
                        glUniform2f(to, floats.get(0), floats.get(1));
                    }
                    case GL_FLOAT_VEC3 -> {
                        glGetUniformfv(original, from, floats);
                        glUniform3f(to, floats.get(0), floats.get(1), floats.get(2));
                    }
                    case GL_FLOAT_VEC4 -> {
                        glGetUniformfv(original, from, floats);
                        glUniform4f(to, floats.get(0), floats.get(1), floats.get(2), floats.get(3));
                    }
                    case GL_FLOAT_MAT2 -> {
                        glGetUniformfv(original, from, floats);
                        // The limit trims the buffer so that only the matrix's own values are
                        // read. A mat2 takes 4 floats and a mat3 takes 9; a mat4 uses all 16.
                        glUniformMatrix2fv(to, false, floats.limit(4));
                    }
                    case GL_FLOAT_MAT3 -> {
                        glGetUniformfv(original, from, floats);
                        glUniformMatrix3fv(to, false, floats.limit(9));
                    }
                    case GL_FLOAT_MAT4 -> {
                        glGetUniformfv(original, from, floats);
                        glUniformMatrix4fv(to, false, floats);
                    }
                    default -> {
                        var ints = stack.mallocInt(4);
                        glGetUniformiv(original, from, ints);
                        switch (type) {
                            // A `sampler2D` value is its texture unit index, so it is copied as an
                            // int. Any other type, including other sampler types, throws only when
                            // `bind` first copies it, not during `create`.
                            case GL_INT, GL_BOOL, GL_SAMPLER_2D ->
                                    glUniform1i(to, ints.get(0));
                            case GL_INT_VEC2, GL_BOOL_VEC2 -> glUniform2i(to, ints.get(0), ints.get(1));
                            case GL_INT_VEC3, GL_BOOL_VEC3 ->
                                    glUniform3i(to, ints.get(0), ints.get(1), ints.get(2));
                            case GL_INT_VEC4, GL_BOOL_VEC4 ->
                                    glUniform4i(to, ints.get(0), ints.get(1), ints.get(2), ints.get(3));
                            default -> throw new UnsupportedOperationException("Native terrain uniform type: " + type);
                        }
                    }
                }
            }
        }
    }
}
