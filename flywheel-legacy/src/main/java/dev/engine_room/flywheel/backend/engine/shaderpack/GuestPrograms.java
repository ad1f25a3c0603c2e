/*
 * Builds, caches and binds the GL programs that pair a shader pack's native shader stages with
 * instanced vertex input. get builds a Key from the pass, the draw and its material. It returns
 * the last program or a cached one when the key matches; otherwise create rewrites and wraps the
 * vertex source, picks an optional replacement fragment, and links everything through linked and
 * link. The nested Program records its sampler units, and bind and bindDraw upload per-pass
 * uniforms again only when the pass or its epoch changes. The cache serves one GuestHost at a
 * time: own clears it when the host changes, and OIT keys whose creation failed are remembered and
 * rethrown.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.component.BufferTextureInstanceComponent;
import dev.engine_room.flywheel.backend.compile.component.InstanceStructComponent;
import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.TextureBinder;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedLight;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslPreprocessor;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestGlslRewriter;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestVertexWrapper;
import dev.engine_room.flywheel.backend.engine.uniform.Uniforms;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;

public final class GuestPrograms {
    /**
     * Fixed material for terrain programs built from an authored contract. Its fragment and cutout
     * sources feed the terrain fragment, and bind packs it into _flw_packedMaterial through
     * fixedMaterial.
     */
    private static final Material TERRAIN_MATERIAL = SimpleMaterial.builder()
        .useOverlay(false)
        .useLight(true)
        .cardinalLightingMode(CardinalLightingMode.OFF)
        .ambientOcclusion(false)
        .build();
    /**
     * Each entry owns its GL program, which is deleted by delete or, for indirect keys, when the
     * indirect type list changes.
     */
    private final Map<Key, Program> programs = new HashMap<>();
    /**
     * Message of the UnsupportedOperationException raised while creating a key with an OIT pass,
     * so later lookups throw at once instead of compiling again.
     */
    private final Map<Key, String> rejectedOit = new HashMap<>();
    /**
     * One-entry shortcut in front of the map. It is cleared whenever map entries are removed, so
     * it does not keep pointing at a deleted program.
     */
    private Key lastKey;
    private Program lastProgram;
    /**
     * Type list that the cached indirect programs were generated for. get compares it by
     * reference.
     */
    private List<InstanceType<?>> generationTypes = List.of();
    /**
     * Interns one single-element list per instance type, so repeated non-indirect keys reuse the
     * same list object.
     */
    private final Reference2ObjectArrayMap<InstanceType<?>, List<InstanceType<?>>> singleTypes
        = new Reference2ObjectArrayMap<>();
    private GuestHost owner;

    /**
     * Vertex source comes from the pass's native shader object, run through the preprocessor, or
     * from the authored contract. It is rewritten to collect variable aliases and then wrapped
     * with instance fetch code. Indirect keys leave the struct and per-type vertex code empty and
     * let GuestInstanceShader emit buffer code for the whole type list. Other keys use the first
     * type's struct, buffer-texture fetch and vertex shader.
     */
    private static Program create(Key key, GuestRenderPass pass) {
        var program = pass.program;
        var sourceVertex = key.authored == null
            ? GlslPreprocessor.preprocess(GL20.glGetShaderSource(key.vertex))
            : key.authored.vertex;
        var rewritten = GuestGlslRewriter.rewrite(sourceVertex);
        var aliases = rewritten.variables();
        var vertexLight = vertexLight(key, pass);
        var type = key.types.getFirst();
        var instanceStruct = key.indirect ? "" : new InstanceStructComponent(type).source();
        var instanceBuffer = key.indirect ? GuestInstanceShader.source(key.types)
            : new BufferTextureInstanceComponent(type).source();
        var instanceVertex = key.indirect ? "" : instanceSource(type);
        var authoredVertex = rewritten.source();
        // Indirect keys get the indirect library first. The material light source is passed to the
        // vertex library only when vertexLight allows it, otherwise null.
        var prefix = (key.indirect ? GuestContractShaders.library(ResourceUtil.rl("shaderpack/indirect.glsl")) : "")
            + GuestContractShaders.vertexLibrary(
                key.materialVertex,
                vertexLight ? key.light : null
            );
        // Extra varyings are added only for authored or crumbling programs, whose replacement
        // fragments read them.
        var vertexData = key.authored != null || key.crumbling
            ? GuestContractShaders.VARYINGS
            : null;
        var wrappedVertex = GuestVertexWrapper.wrapVertex(
            instanceStruct,
            instanceBuffer,
            instanceVertex,
            authoredVertex,
            aliases,
            key.crumbling,
            prefix,
            vertexData,
            key.embedded,
            vertexLight,
            key.indirect
        );
        // The OIT flag makes stages run the host's stage-effect checks on every resulting stage
        // before anything is compiled.
        var stages = stages(pass, wrappedVertex, key.authored, key.oit != null);
        var vertex = stages.vertex();
        // Setting the system property dumps the native vertex, the wrapped vertex and the native
        // fragment sources. An I/O failure aborts creation as an UncheckedIOException.
        if (System.getProperty("flw.shaderpack.dumpSources") != null) {
            try {
                var directory = Minecraft.func_71410_x().field_71412_D.toPath()
                    .resolve("flywheel_sources/shaderpack");
                Files.createDirectories(directory);
                var name = program + "-" + key.types.hashCode();
                Files.writeString(directory.resolve(name + "-native.vsh"), sourceVertex);
                Files.writeString(directory.resolve(name + "-instance.vsh"), vertex);
                Files.writeString(directory.resolve(name + "-native.fsh"), GL20.glGetShaderSource(key.fragment));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        // The vertex shader is compiled before the try so the finally block can release it.
        // fragmentShader stays 0 until a compile succeeds, so a failed compile is not deleted
        // twice.
        var vertexShader = compile(GL20.GL_VERTEX_SHADER, vertex);
        var fragmentShader = 0;
        try {
            // Stays null when the key is neither crumbling, authored nor OIT. The pass's own
            // fragment shader object is then linked directly.
            String customFragment = null;
            if (key.crumbling) {
                customFragment = GuestContractShaders.damageFragment(
                    key.authored == null ? GL20.glGetShaderSource(key.fragment) : key.authored.fragment,
                    key.materialFragment,
                    key.light,
                    key.cutout,
                    key.embedded,
                    key.borrowedBlock,
                    key.authored == null
                );
            } else if (key.authored != null) {
                customFragment = GuestContractShaders.fragment(
                    key.authored.fragment,
                    key.materialFragment,
                    key.light,
                    key.cutout,
                    key.embedded,
                    key.borrowedBlock,
                    key.oit != null && !key.shadow,
                    !key.fog.equals(FogShaders.NONE.source()),
                    key.additiveOne
                );
            }
            // OIT wraps whichever fragment was chosen above, or the host's fragment for the pass
            // when none was. It uses the authored draw buffers when present, otherwise the
            // contract's.
            if (key.oit != null) {
                customFragment = GuestShaders.fragment(
                    customFragment == null ? pass.host.fragment(pass) : customFragment,
                    new GuestShaders.OitSpec(key.oit, key.contract, key.authored == null ? key.contract.drawBuffers()
                        : key.authored.drawBuffers, key.shadow),
                    pass.host
                );
            }
            // This runs under the same property check as the first dump block, which has already
            // created the directory.
            if (key.crumbling && System.getProperty("flw.shaderpack.dumpSources") != null) {
                try {
                    var directory = Minecraft.func_71410_x().field_71412_D.toPath()
                        .resolve("flywheel_sources/shaderpack");
                    Files.writeString(directory.resolve(program + "-damage.fsh"), customFragment);
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            }
            // key.fragment belongs to the pass, so it is linked as is and left alone by the
            // finally block.
            fragmentShader = customFragment == null ? key.fragment : compile(GL20.GL_FRAGMENT_SHADER, customFragment);
            // instanced=true makes link bind the fixed _flw_a attribute names to locations 0 to
            // 10.
            var result = linked(vertexShader, fragmentShader, stages, pass, true, key.indirect);
            result.authored = key.authored;
            // Only non-shadow programs from an authored translucent contract, on a host doing
            // deferred replay, take the extra call in bindDraw.
            result.deferredMaterial = !key.shadow && pass.host.deferredReplay() && key.authored != null
                && key.authored.program == ContractProgram.GBUFFERS_TRANSLUCENT;
            result.oit = key.oit != null;
            result.crumbling = key.crumbling;
            result.indirect = key.indirect;
            // NaN makes bindDraw leave the alpha test and the native alpha uniforms untouched for
            // crumbling programs.
            result.nativeCutout = key.crumbling ? Float.NaN : nativeCutout(key.cutout);
            return result;
        } finally {
            GL20.glDeleteShader(vertexShader);
            // This matches exactly the cases in which customFragment was set and compiled here:
            // OIT, authored or crumbling.
            if ((key.oit != null || key.authored != null || key.crumbling) && fragmentShader != 0)
                GL20.glDeleteShader(fragmentShader);
        }
    }

    /**
     * Non-indirect form of the terrain builder.
     */
    static Program terrain(GuestRenderPass pass, GuestShaders.OitSpec oit) {
        return terrain(pass, oit, false);
    }

    /**
     * Without OIT, the native vertex source and the pass's fragment shader object are reused. With
     * OIT, the pass's authored translucent contract (shadow or not) supplies both stages: its
     * fragment is built with TERRAIN_MATERIAL and then wrapped for OIT. Indirect programs route
     * the vertex through GuestTerrainShaders.vertex.
     */
    static Program terrain(GuestRenderPass pass, GuestShaders.OitSpec oit, boolean indirect) {
        var authored = oit == null ? null : pass.host.contracts().translucent(pass.shadow);
        var authoredVertex = authored == null ? GL20.glGetShaderSource(pass.vertexShader) : authored.vertex;
        var stages = stages(
            pass,
            indirect ? GuestTerrainShaders.vertex(authoredVertex, authored != null)
                : authored == null ? authoredVertex
                    : GuestContractShaders.terrainVertex(authoredVertex),
            authored,
            oit != null
        );
        var vertex = compile(GL20.GL_VERTEX_SHADER, stages.vertex());
        var fragment = 0;
        try {
            var fragmentSource = authored == null ? pass.host.fragment(pass)
                : GuestContractShaders.fragment(
                    authored.fragment,
                    TERRAIN_MATERIAL.shaders().fragmentSource(),
                    null,
                    TERRAIN_MATERIAL.cutout().source(),
                    false,
                    true,
                    !pass.shadow,
                    true,
                    false
                );
            fragment = oit == null ? pass.fragmentShader
                : compile(GL20.GL_FRAGMENT_SHADER, GuestShaders.fragment(fragmentSource, oit, pass.host));
            // instanced=false, so link copies attribute locations from the native pass.program
            // instead of binding the _flw_a names.
            var result = linked(vertex, fragment, stages, pass, false, indirect);
            result.oit = oit != null;
            result.authored = authored;
            result.fixedMaterial = authored == null ? null : TERRAIN_MATERIAL;
            return result;
        } finally {
            GL20.glDeleteShader(vertex);
            // Only the OIT fragment was compiled here. pass.fragmentShader stays with the pass.
            if (oit != null && fragment != 0)
                GL20.glDeleteShader(fragment);
        }
    }

    /**
     * Without an authored contract, the pass's native geometry and tessellation shader objects
     * supply the extra stages, read back as source text. GuestTessellation.prepare then combines
     * them with the vertex source. With OIT, all four prepared stages go through the host's
     * stage-effect check.
     */
    private static GuestTessellation.Stages stages(
        GuestRenderPass pass,
        String vertex,
        ContractProgramSet.Source authored,
        boolean oit
    ) {
        var result = GuestTessellation.prepare(
            vertex,
            authored == null ? source(pass.tessControlShader) : authored.control,
            authored == null ? source(pass.tessEvaluationShader) : authored.evaluation,
            authored == null ? source(pass.geometryShader) : authored.geometry,
            authored != null
        );
        if (oit) {
            pass.host.checkStageEffects(result.vertex());
            pass.host.checkStageEffects(result.control());
            pass.host.checkStageEffects(result.evaluation());
            pass.host.checkStageEffects(result.geometry());
        }
        return result;
    }

    /**
     * Object id 0 means the pass has no such stage and yields null.
     */
    private static String source(int shader) {
        return shader == 0 ? null : GL20.glGetShaderSource(shader);
    }

    /**
     * Slots 0 and 1 belong to the caller. Slots 2 to 4 hold the geometry, tessellation control and
     * tessellation evaluation shaders compiled here from non-null stages. The program counts as
     * tessellated when an evaluation stage exists. If the Program constructor throws, the GL
     * program handle is deleted before rethrowing.
     */
    private static Program linked(
        int vertex,
        int fragment,
        GuestTessellation.Stages stages,
        GuestRenderPass pass,
        boolean instanced,
        boolean indirect
    ) {
        var shaders = new int[] { vertex, fragment, 0, 0, 0 };
        try {
            if (stages.geometry() != null)
                shaders[2] = compile(GL32.GL_GEOMETRY_SHADER, stages.geometry());
            if (stages.control() != null)
                shaders[3] = compile(GL40.GL_TESS_CONTROL_SHADER, stages.control());
            if (stages.evaluation() != null)
                shaders[4] = compile(GL40.GL_TESS_EVALUATION_SHADER, stages.evaluation());
            var nativeProgram = pass.host.createProgram(pass.role());
            var handle = nativeProgram.getId();
            link(handle, shaders, pass.program, instanced);
            try {
                return new Program(nativeProgram, pass, indirect, stages.evaluation() != null);
            } catch (RuntimeException | Error error) {
                GL20.glDeleteProgram(handle);
                throw error;
            }
        } finally {
            // Only the extra stages belong to this method; vertex and fragment are released by the callers.
            for (var slot = 2; slot < shaders.length; slot++) if (shaders[slot] != 0)
                GL20.glDeleteShader(shaders[slot]);
        }
    }

    /**
     * Creates a fresh handle and links a vertex and fragment pair with no geometry stage.
     */
    private static int link(int vertex, int fragment, int source, boolean instanced) {
        var handle = GL20.glCreateProgram();
        link(handle, vertex, fragment, 0, source, instanced);
        return handle;
    }

    /**
     * Zero entries in the array are skipped when attaching, so a 0 geometry id adds no stage.
     */
    private static void link(int handle, int vertex, int fragment, int geometry, int source, boolean instanced) {
        link(handle, new int[] { vertex, fragment, geometry }, source, instanced);
    }

    /**
     * Attribute bindings are made before glLinkProgram because GL applies them only at the next
     * link. Any failure, including a bad link status, deletes the handle before the error
     * propagates, so callers do not have to clean up after link.
     */
    private static void link(int handle, int[] shaders, int source, boolean instanced) {
        try {
            try (var stack = MemoryStack.stackPush()) {
                for (var shader : shaders) if (shader != 0) GL20.glAttachShader(handle, shader);
                if (instanced) {
                    // Locations follow array order: _flw_aPos gets 0, _flw_aLight 4 and
                    // _flw_aFaceNormal 10.
                    String[] names = new String[] { "_flw_aPos", "_flw_aColor", "_flw_aTexCoord", "_flw_aOverlay",
                        "_flw_aLight", "_flw_aNormal", "_flw_aMidTexCoord", "_flw_aIrisEntity", "_flw_aTangent",
                        "_flw_aMidBlock", "_flw_aFaceNormal" };
                    for (int i = 0; i < names.length; i++) {
                        GL20.glBindAttribLocation(handle, i, names[i]);
                    }
                } else if (source != 0) {
                    // Native programs get fixed locations 11 to 14 for these four attributes, and
                    // 4 for the chunk offset.
                    GL20.glBindAttribLocation(handle, 11, "mc_Entity");
                    GL20.glBindAttribLocation(handle, 12, "mc_midTexCoord");
                    GL20.glBindAttribLocation(handle, 13, "at_tangent");
                    GL20.glBindAttribLocation(
                        handle,
                        14,
                        "at_midBlock"
                    );
                    GL20.glBindAttribLocation(handle, 4, "ausm_ChunkOffsetInstanced");
                    var sizeBuffer = stack.mallocInt(1);
                    var typeBuffer = stack.mallocInt(1);
                    var attributeCount = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES);
                    // The longest active attribute name sets the buffer size for each name query.
                    var maximumLength = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH);
                    // Copy the remaining attribute locations of the native program.
                    for (int i = 0; i < attributeCount; i++) {
                        String name = GL20.glGetActiveAttrib(source, i, maximumLength, sizeBuffer, typeBuffer);
                        // GL rejects binding names with the gl_ prefix. The four names bound above
                        // are skipped so they keep their fixed locations.
                        if (!name.startsWith("gl_") && !name.equals("mc_Entity") && !name.equals("mc_midTexCoord")
                            && !name.equals("at_tangent") && !name.equals("at_midBlock")) {
                            int location = GL20.glGetAttribLocation(source, name);
                            GL20.glBindAttribLocation(handle, location, name);
                        }
                    }
                }
                GL20.glLinkProgram(handle);
                if (GL20.glGetProgrami(handle, GL20.GL_LINK_STATUS) != GL20.GL_TRUE) {
                    String log = GL20.glGetProgramInfoLog(handle);
                    throw new IllegalStateException("Shader host guest program: " + log);
                }
            }
        } catch (RuntimeException | Error error) {
            GL20.glDeleteProgram(handle);
            throw error;
        }
    }

    /**
     * Pairs a fragment with the composite vertex shader used for full-screen passes.
     */
    static GlProgram fullscreen(String fragment) {
        return graphics(GuestOitCodegen.COMPOSITE_VERTEX, fragment);
    }

    /**
     * Binds no attributes (instanced false, source 0). Both shaders are deleted once linking
     * returns or fails; the linked program keeps working because GL only marks attached shaders
     * for deletion.
     */
    static GlProgram graphics(String vertex, String fragment) {
        int vertexShader = compile(GL20.GL_VERTEX_SHADER, vertex);
        int fragmentShader = 0;
        try {
            fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragment);
            return new GlProgram(link(vertexShader, fragmentShader, 0, false));
        } finally {
            GL20.glDeleteShader(vertexShader);
            if (fragmentShader != 0)
                GL20.glDeleteShader(fragmentShader);
        }
    }

    /**
     * On a compile error the shader is deleted and its source is written to
     * flywheel_sources/shaderpack under the game directory, named by the numeric stage type: a
     * failing vertex shader writes 35633-failed.glsl and replaces the previous dump. A failed
     * write is attached as suppressed, so the compile error is still what gets thrown.
     */
    public static int compile(int type, String source) {
        final int shader = GL20.glCreateShader(type);
        GlCompat.safeShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL20.GL_TRUE) {
            final var log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            var failure = new IllegalStateException("Shader host shader: " + log);
            try {
                var directory = Minecraft.func_71410_x().field_71412_D.toPath()
                    .resolve("flywheel_sources/shaderpack");
                Files.createDirectories(directory);
                Files.writeString(directory.resolve(type + "-failed.glsl"), source);
            } catch (IOException error) {
                failure.addSuppressed(error);
            }
            throw failure;
        }
        return shader;
    }

    /**
     * Loads the instance type's vertex shader through the contract library loader.
     */
    public static String instanceSource(InstanceType<?> type) {
        return GuestContractShaders.library(type.vertexShader());
    }

    /**
     * The shader is deleted right after linking, because the program keeps it. A link failure
     * deletes the program and throws with its log.
     */
    static GlProgram compute(String source) {
        int shader = compile(GL43.GL_COMPUTE_SHADER, source);
        int handle = GL20.glCreateProgram();
        GL20.glAttachShader(handle, shader);
        GL20.glLinkProgram(handle);
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(handle, GL20.GL_LINK_STATUS) != GL20.GL_TRUE) {
            var log = GL20.glGetProgramInfoLog(handle);
            GL20.glDeleteProgram(handle);
            throw new IllegalStateException("Guest compute program: " + log);
        }
        return new GlProgram(handle);
    }

    /**
     * Maps the material cutout to a native alpha reference: EPSILON gives 0, ONE_TENTH 0.1 and
     * HALF 0.5. Any other cutout gives -1, which bindDraw treats as no threshold, sending
     * GL_ALWAYS with reference max(0, -1) = 0.
     */
    private static float nativeCutout(ResourceLocation cutout) {
        if (cutout.equals(CutoutShaders.EPSILON.source()))
            return 0f;
        return cutout.equals(CutoutShaders.ONE_TENTH.source()) ? .1f : cutout.equals(CutoutShaders.HALF.source()) ? .5f
            : -1f;
    }

    /**
     * Entry point for regular and crumbling draws, with no OIT pass or contract.
     */
    public Program get(GuestRenderPass pass, GuestDraw draw, boolean crumbling) {
        return get(pass, draw, crumbling, null, null);
    }

    /**
     * Entry point for OIT draws, which are never crumbling.
     */
    Program get(GuestRenderPass pass, GuestDraw draw, OitPass oit, GuestOitContract contract) {
        return get(pass, draw, false, oit, contract);
    }

    private Program get(
        GuestRenderPass pass,
        GuestDraw draw,
        boolean crumbling,
        OitPass oit,
        GuestOitContract contract
    ) {
        // Runs first so a cache filled for another host is dropped before any lookup.
        own(pass.host);
        var material = draw.material(crumbling);
        var kind = draw.kind(pass.host);
        // Indirect draws key on the full snapshot of registered instance types. Other draws key on
        // an interned one-element list.
        var types = draw.indirect() ? InstanceTypeIds.snapshot().types()
            : singleType(draw.groupKey().instanceType());
        // A snapshot list that differs from the last one by reference deletes every cached
        // indirect program and its rejection, because their instance code covers the whole type
        // list. Non-indirect entries survive. The last-key shortcut is reset because it may point
        // at a deleted program.
        if (draw.indirect() && generationTypes != types) {
            programs.entrySet().removeIf(entry -> {
                if (!entry.getKey().indirect)
                    return false;
                entry.getValue().program.delete();
                return true;
            });
            rejectedOit.keySet().removeIf(rejectedKey -> rejectedKey.indirect);
            lastKey = null;
            lastProgram = null;
            generationTypes = types;
        }
        // The key holds everything that changes generated source or link-time bindings: the pass's
        // shader ids, the types, the material sources and the resolved contract. borrowedBlock is
        // true only for draw kind 5, and additiveOne only for additive transparency.
        var key = new Key(
            pass.program,
            pass.vertexShader,
            pass.fragmentShader,
            pass.geometryShader,
            pass.tessControlShader,
            pass.tessEvaluationShader,
            types,
            pass.shadow,
            crumbling,
            oit,
            contract,
            material.shaders().vertexSource(),
            material.shaders().fragmentSource(),
            material.light().source(),
            material.cutout().source(),
            material.fog().source(),
            draw.groupKey().environment()
                .contextShader() == ContextShader.EMBEDDED,
            pass.host.contracts().resolve(pass, material, crumbling, kind, oit != null),
            material.transparency() == Transparency.ADDITIVE,
            kind == 5,
            draw.indirect()
        );
        // Record equality compares every component, and the type lists compare element by element.
        if (key.equals(lastKey))
            return lastProgram;
        var rejected = rejectedOit.get(key);
        if (rejected != null)
            throw new UnsupportedOperationException(rejected);
        Program program;
        try {
            program = programs.get(key);
            if (program == null) {
                program = create(key, pass);
                programs.put(key, program);
            }
        } catch (UnsupportedOperationException error) {
            if (oit != null)
                rejectedOit.put(key, error.getMessage());
            throw error;
        }
        lastKey = key;
        lastProgram = program;
        return program;
    }

    /**
     * Returns the same list instance for a type on every call until delete clears the map.
     */
    private List<InstanceType<?>> singleType(InstanceType<?> type) {
        var types = singleTypes.get(type);
        if (types == null) {
            types = List.of(type);
            singleTypes.put(type, types);
        }
        return types;
    }

    /**
     * Switching hosts deletes every program built for the previous one, since programs were
     * created against that host's resources.
     */
    void own(GuestHost host) {
        if (owner == host)
            return;
        delete();
        owner = host;
    }

    /**
     * Deletes each cached GL program and clears every cache, including the last-key shortcut.
     */
    public void delete() {
        programs.values().forEach(program -> program.program.delete());
        programs.clear();
        rejectedOit.clear();
        singleTypes.clear();
        lastKey = null;
        lastProgram = null;
    }

    /**
     * submittedDraws only grows, so once an authored program has drawn this stays true until its
     * program is deleted.
     */
    boolean authoredContractActive() {
        return programs.values().stream().anyMatch(program -> program.authored != null && program.submittedDraws > 0);
    }

    /**
     * Whether the wrapped vertex stage applies the material light shader. Authored, shadow and crumbling
     * programs never do, nor do the glint, spider eyes, beacon beam and lightning passes.
     */
    private static boolean vertexLight(Key key, GuestRenderPass pass) {
        return key.authored == null && !key.shadow && !key.crumbling
            && switch (pass.role()) {
                case GBUFFERS_ARMOR_GLINT, GBUFFERS_SPIDEREYES, GBUFFERS_BEACONBEAM, GBUFFERS_LIGHTNING -> false;
                default -> true;
            };
    }

    /**
     * Cache identity for a program. Two passes with identical shader ids and material inputs share
     * one program.
     */
    private record Key(
        int source,
        int vertex,
        int fragment,
        int geometry,
        int control,
        int evaluation,
        List<InstanceType<?>> types,
        boolean shadow,
        boolean crumbling,
        OitPass oit,
        GuestOitContract contract,
        ResourceLocation materialVertex,
        ResourceLocation materialFragment,
        ResourceLocation light,
        ResourceLocation cutout,
        ResourceLocation fog,
        boolean embedded,
        ContractProgramSet.Source authored,
        boolean additiveOne,
        boolean borrowedBlock,
        boolean indirect
    ) {}

    /**
     * Wraps one linked program together with the sampler units reserved for it and a record of
     * what was last uploaded, so repeated binds can skip redundant uniform and resource work.
     */
    public static final class Program {
        public final GlProgram program;
        /**
         * Texture unit for _flw_instances, or -1 when the shader does not declare it.
         */
        public final int instanceUnit;
        public final boolean needsMidUv;
        /**
         * True when a tessellation evaluation stage was linked, which makes primitive return
         * GL_PATCHES.
         */
        final boolean tessellated;
        private final GuestSamplerUnits samplers;
        private final GuestProgramHandle nativeProgram;
        private final int lightLutUnit;
        private final int lightSectionsUnit;
        private final int overlayUnit;
        private final int lightmapUnit;
        private final int diffuseUnit;
        private ContractProgramSet.Source authored;
        private boolean oit;
        private boolean crumbling;
        private boolean indirect;
        private boolean deferredMaterial;
        /**
         * NaN leaves the alpha state alone. A negative value means no threshold, and otherwise it
         * is the GL_GREATER reference, as set by nativeCutout.
         */
        private float nativeCutout = Float.NaN;
        /**
         * Counts bindDraw calls and is read by authoredContractActive.
         */
        private long submittedDraws;
        private Material fixedMaterial;
        /**
         * Tags, pass and epoch that the last resource binding and uniform upload were made for.
         */
        private int uploadedTag;
        private int uploadedItemTag;
        private GuestRenderPass uploaded;
        private int uploadedEpoch;

        /**
         * Binds the new program and lets the host bind its resources, then records the host's
         * sampler units. Units are reserved only for private samplers the shader declares, so
         * absent ones stay -1. Indirect programs also get the host storage configuration.
         */
        Program(GuestProgramHandle nativeProgram, GuestRenderPass pass, boolean indirect, boolean tessellated) {
            this.nativeProgram = nativeProgram;
            this.tessellated = tessellated;
            this.indirect = indirect;
            var handle = nativeProgram.getId();
            program = new GlProgram(handle);
            if (indirect)
                pass.host.storage.configure(program);
            program.bind();
            pass.host.bindResources(pass.role(), nativeProgram, null, Float.NaN);
            samplers = pass.host.samplers;
            samplers.capture(handle);
            instanceUnit = program.getUniformLocation("_flw_instances") < 0 ? -1 : samplers.instanceSampler();
            lightLutUnit = privateSampler("_flw_lightLut");
            lightSectionsUnit = privateSampler("_flw_lightSections");
            overlayUnit = privateSampler("flw_overlayTex");
            lightmapUnit = privateSampler("flw_lightTex");
            diffuseUnit = privateSampler("flw_diffuseTex");
            Uniforms.setUniformBlockBindings(program);
            // True only when the linker kept the mid texture coordinate attribute active.
            needsMidUv = GL20.glGetAttribLocation(handle, "_flw_aMidTexCoord") >= 0;
        }

        int[] guestSamplers(int count) {
            return samplers.guestSamplers(count);
        }

        /**
         * A uniform location below 0 means the sampler is absent or was optimized out, so no unit
         * is reserved.
         */
        private int privateSampler(String name) {
            return program.getUniformLocation(name) < 0 ? -1 : samplers.reserve(name);
        }

        /**
         * Runs bind first, then per-draw state: packed material, base vertex, override material,
         * embedded flag, blend and alpha, and private texture units. It ends by counting the draw.
         */
        void bindDraw(GuestRenderPass pass, GuestDraw draw, InstancedLight light, int instance) {
            bind(pass, instance, draw);
            var material = material(draw);
            // This comes after bind, so the draw's material replaces any fixed material bind
            // wrote.
            program.setUVec2("_flw_packedMaterial", 0, MaterialEncoder.packProperties(material));
            if (!indirect)
                program.setUInt("_flw_baseVertex", draw.mesh().baseVertex());
            var tag = draw.tag(pass.host);
            // The first component carries the tag's id only for tag kind 5, otherwise -1. The rest
            // pass the draw's borrowed metadata through.
            GL20.glUniform4i(
                program.getUniformLocation("_flw_overrideMaterial"),
                TaggedEnvironment.kind(tag) == 5 ? TaggedEnvironment.id(tag) : -1,
                draw.metadata().borrowedRenderType,
                draw.metadata().borrowedMetadata,
                draw.metadata().borrowedEmission
            );
            program.setInt(
                "_flw_embedded",
                draw.groupKey().environment()
                    .contextShader() == ContextShader.EMBEDDED ? 1 : 0
            );
            // Authored non-OIT programs take their render state from the material and the
            // contract. Each draw buffer slot gets the blend the contract properties resolve for
            // that program and buffer, falling back to the material's transparency blend.
            if (authored != null && !oit) {
                GlStateManager.func_179118_c();
                MaterialRenderState.setup(material);
                pass.targets(authored.drawBuffers);
                var defaultBlend = ContractProperties.Blend.material(material.transparency());
                var properties = pass.host.contracts().properties;
                for (var slot = 0; slot < authored.drawBuffers.length; slot++)
                    properties.blend(authored.program, authored.drawBuffers[slot], defaultBlend).apply(slot);
                if (authored.program == ContractProgram.GBUFFERS_ENTITIES)
                    GlStateManager.func_179132_a(true);
            } else {
                // Native non-OIT programs take the pass's material blend. A negative cutout calls
                // func_179118_c; a cutout of 0 or more sets GL_GREATER with it as the reference,
                // e.g. 0.1 gives GL_GREATER 0.1.
                if (!oit) {
                    pass.materialBlend(material);
                    if (!Float.isNaN(nativeCutout))
                        if (nativeCutout < 0f) {
                            GlStateManager.func_179118_c();
                        } else {
                            GlStateManager.func_179141_d();
                            GlStateManager.func_179092_a(GL11.GL_GREATER, nativeCutout);
                        }
                }
                // OIT programs skip the fixed-function state above but still receive the alpha
                // uniforms. For example, a HALF cutout sends GL_GREATER and 0.5.
                if (!Float.isNaN(nativeCutout)) {
                    program.setInt("_flw_nativeAlphaFunction", nativeCutout < 0f ? GL11.GL_ALWAYS : GL11.GL_GREATER);
                    program.setFloat("_flw_nativeAlphaReference", Math.max(0f, nativeCutout));
                }
            }
            // The active unit and the lightmap and diffuse texture ids are read before any binding
            // changes them. Afterwards the active unit is handed back to GlStateTracker, so its
            // record matches GL.
            var activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            var lightmapTex = GlStateManager.field_179174_p[OpenGlHelper.field_77476_b - GL13.GL_TEXTURE0].field_179059_b;
            var diffuseTex = GlStateManager.field_179174_p[0].field_179059_b;
            light.bind(lightLutUnit, lightSectionsUnit);
            GuestSamplerUnits.bindTexture(diffuseUnit, GL11.GL_TEXTURE_2D, diffuseTex);
            // The overlay texture is bound only when the shader declared its sampler.
            if (overlayUnit >= 0)
                GuestSamplerUnits.bindTexture(
                    overlayUnit,
                    GL11.GL_TEXTURE_2D,
                    TextureBinder.overlayTextureId()
                );
            GuestSamplerUnits.bindTexture(lightmapUnit, GL11.GL_TEXTURE_2D, lightmapTex);
            GlStateTracker.hostActiveTexture(activeUnit);
            // Indirect programs get their environment data through storage, so only direct draws
            // set it up here.
            if (!indirect)
                draw.groupKey().environment().setupDraw(program);
            if (deferredMaterial)
                GlStateManager.func_179132_a(true);
            submittedDraws++;
        }

        Material material(GuestDraw draw) {
            return draw.material(crumbling);
        }

        public void bind(GuestRenderPass pass, int instance) {
            bind(pass, instance, null);
        }

        /**
         * Sets the primitive mode and binds the program. Host resources are bound again when the
         * pass, its epoch or the draw's tags differ from the last upload. Per-pass uniforms are
         * sent again only on a pass or epoch change. For example, a second draw in the same pass
         * with equal tags skips both, while a new tag rebinds resources but sends no uniforms.
         */
        private void bind(GuestRenderPass pass, int instance, GuestDraw draw) {
            pass.primitive(tessellated);
            program.bind();
            // Binds without a draw use tag 0, so a later draw with a non-zero tag triggers a
            // rebind.
            var tag = draw == null ? 0 : draw.tag(pass.host);
            var itemTag = draw == null ? 0 : draw.itemTag(pass.host);
            var passChanged = uploaded != pass || uploadedEpoch != pass.epoch;
            if (passChanged || tag != uploadedTag || itemTag != uploadedItemTag) {
                pass.host.bindResources(
                    pass.role(),
                    nativeProgram,
                    draw,
                    authored != null ? 0f : Float.isNaN(nativeCutout) ? Float.NaN : Math.max(0f, nativeCutout)
                );
                if (indirect)
                    pass.host.storage.bind();
                uploadedTag = tag;
                uploadedItemTag = itemTag;
            }
            if (passChanged) {
                pass.upload(program);
                program.setVec3("ausm_ChunkOffset", 0f, 0f, 0f);
                program.setFloat("mc_chunkFade", 1f);
                GL20.glUniform1i(program.getUniformLocation("_flw_instances"), instanceUnit);
                program.setInt("_flw_lightLut", lightLutUnit);
                program.setInt("_flw_lightSections", lightSectionsUnit);
                program.setInt("flw_overlayTex", overlayUnit);
                program.setInt("flw_lightTex", lightmapUnit);
                program.setInt("flw_diffuseTex", diffuseUnit);
                program.setInt("_flw_packOldLighting", pass.host.settings().oldLighting() ? 1 : 0);
                program.setInt("_flw_separateAo", pass.host.settings().separateAo() ? 1 : 0);
                // Authored programs send GL_ALWAYS here, while per-draw values come from bindDraw
                // only on the native path.
                if (authored != null)
                    program.setInt("_flw_nativeAlphaFunction", GL11.GL_ALWAYS);
                uploaded = pass;
                uploadedEpoch = pass.epoch;
            }
            // Direct draws send the instance offset on every bind, since it changes per draw.
            if (!indirect)
                program.setInt("_flw_baseInstance", instance);
            // Terrain programs with a fixed material send it on every bind.
            if (fixedMaterial != null)
                program.setUVec2("_flw_packedMaterial", 0, MaterialEncoder.packProperties(fixedMaterial));
        }

        int primitive() {
            return tessellated ? GL40.GL_PATCHES : GL11.GL_TRIANGLES;
        }

        /**
         * Makes the instance sampler's unit active so the caller's texture calls land on it.
         * finishInstances then returns the active unit to the one GlStateManager records.
         */
        public void activateInstances() {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + instanceUnit);
        }

        public void finishInstances() {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + GlStateManager.field_179162_o);
        }
    }
}
