/*
 * Wraps an AUSM shader pack so that resources under a plan's prefix are served from the plan's
 * prepared text before the wrapped pack is asked. forProperties builds the plan by reading the
 * guest pack itself, while forCompilation reuses the plan stored on the active pack's shader
 * properties; both return an already wrapped pack unchanged. scanGuestOptions passes the patched
 * contract shaders to AUSM's option scanner.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.api.pipeline.pack.ShaderOption;
import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.pack.ShaderOptionScanner;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Overlays a patch plan's resources on a shader pack. */
public final class AusmShaderPack implements ShaderPack {
    /**
     * Base names of the contract programs, matched against a resource's file name without its
     * extension.
     */
    private static final Set<String> CONTRACT_SOURCES = Arrays.stream(ContractProgram.values())
            .map(program -> program.sourceName).collect(Collectors.toUnmodifiableSet());
    private static final Set<String> SHADER_EXTENSIONS = Set.of(".vsh", ".fsh", ".gsh", ".glsl");

    private final ShaderPack delegate;
    private final ContractPatches.Plan plan;

    private AusmShaderPack(ShaderPack delegate, ContractPatches.Plan plan) {
        this.delegate = delegate;
        this.plan = plan;
    }

    public static ShaderPack forProperties(ShaderPack pack) {
        // An already wrapped pack and the pack named (internal) pass through unchanged. The guest
        // sources are closed once the plan is built, and I/O failures are rethrown unchecked.
        if (pack instanceof AusmShaderPack || pack.getName().equals("(internal)")) return pack;
        try (var sources = new GuestShaderPack(pack.getName())) {
            return new AusmShaderPack(pack, ContractPatches.prepare(sources));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ShaderPack forCompilation(ShaderPack pack) {
        if (pack instanceof AusmShaderPack) return pack;
        var pipeline = PipelineContext.getInstance();
        // Only the pack that AUSM reports as active is wrapped; any other pack is returned as it
        // is.
        if (!pack.getName().equals(pipeline.activePackName)) return pack;
        var plan = AusmContractShaderProperties.of(pipeline.shaderProperties).flywheel$patches();
        return withPlan(pack, plan);
    }

    /** Installs an already-evaluated plan. */
    public static ShaderPack withPlan(ShaderPack pack, ContractPatches.Plan plan) {
        // A null plan leaves the pack unwrapped.
        return plan == null || pack instanceof AusmShaderPack ? pack : new AusmShaderPack(pack, plan);
    }

    /** Scans the plan's contract shader sources during option discovery. */
    public static void scanGuestOptions(ShaderPack pack, Set<String> sliders,
                                        Set<String> propertyOptions, Map<String, ShaderOption> options,
                                        Set<String> visited) {
        if (!(pack instanceof AusmShaderPack patched)) return;
        // Paths are sorted so options are scanned in a fixed order; for example world0/clrwl_x.fsh
        // passes only if clrwl_x is a contract source and .fsh a shader extension. The scan uses
        // the prefixed path, so its reads come back through this wrapper's overrides.
        for (var path : patched.plan.resources().keySet().stream().sorted().toList()) {
            var filename = path.substring(path.lastIndexOf('/') + 1);
            int dot = filename.lastIndexOf('.');
            if (dot < 0 || !CONTRACT_SOURCES.contains(filename.substring(0, dot))
                    || !SHADER_EXTENSIONS.contains(filename.substring(dot))) continue;
            ShaderOptionScanner.scanShaderFile(pack, patched.plan.prefix() + path, sliders,
                    propertyOptions, options, visited);
        }
    }

    public ContractPatches.Plan plan() { return plan; }

    /**
     * The prefixed colorwheel.properties maps to empty text, so it reads as present but blank.
     * Other prefixed paths return the plan's text or null, and null sends the lookup on to the
     * wrapped pack.
     */
    private String override(String path) {
        if (path.equals(plan.prefix() + "colorwheel.properties")) return "";
        return path.startsWith(plan.prefix()) ? plan.resources().get(path.substring(plan.prefix().length())) : null;
    }

    @Override public String getName() { return delegate.getName(); }

    @Override
    public InputStream getResourceAsStream(String path) throws IOException {
        var contents = override(path);
        // Override text is encoded as UTF-8 bytes.
        return contents == null ? delegate.getResourceAsStream(path)
                : new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
    }

    @Override public boolean hasResource(String path) { return override(path) != null || delegate.hasResource(path); }
    @Override public void close() throws IOException { delegate.close(); }
}
