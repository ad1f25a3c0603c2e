/*
 * Wraps an OptiFine shaderpack so that reads under the plan's prefix are served from the plan's
 * patched resources, and every other call goes to the wrapped pack. The plan is built from a
 * GuestShaderPack opened under the same name, and restage rebuilds it so that later reads use the
 * new plan.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.optifine.shaders.IShaderPack;

/** Wraps an OptiFine shaderpack and serves the patched sources of its prepared plan. */
final class OptifineShaderPack implements IShaderPack {
    private final IShaderPack delegate;
    private ContractPatches.Plan plan;

    private OptifineShaderPack(IShaderPack delegate, ContractPatches.Plan plan) {
        this.delegate = delegate;
        this.plan = plan;
    }

    static IShaderPack wrap(IShaderPack candidate) {
        // Null, already wrapped packs and the pack named "(internal)" come back unchanged, so
        // wrapping twice adds no second layer.
        if (candidate == null || candidate instanceof OptifineShaderPack || candidate.getName().equals("(internal)")) {
            return candidate;
        }
        try (GuestShaderPack pack = new GuestShaderPack(candidate.getName())) {
            return new OptifineShaderPack(candidate, ContractPatches.prepare(pack));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    ContractPatches.Plan plan() {
        return plan;
    }

    void restage() {
        try (GuestShaderPack pack = new GuestShaderPack(getName())) {
            plan = ContractPatches.prepare(pack);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        // This properties file under the prefix is served as an empty stream instead of the pack's
        // own copy.
        if (path.equals(plan.prefix() + "colorwheel.properties")) {
            return new ByteArrayInputStream(new byte[0]);
        }
        // The leading slash is stripped only for the lookup, and the fallback passes the original
        // name to the wrapped pack. Example: with prefix "shaders/", the name "/shaders/final.fsh"
        // looks up "final.fsh" in the plan's resources.
        String replacement = path.startsWith(plan.prefix())
                ? plan.resources().get(path.substring(plan.prefix().length())) : null;
        return replacement == null
                ? delegate.getResourceAsStream(name)
                : new ByteArrayInputStream(replacement.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean hasDirectory(String name) {
        return delegate.hasDirectory(name);
    }

    @Override
    public void close() {
        delegate.close();
    }
}
