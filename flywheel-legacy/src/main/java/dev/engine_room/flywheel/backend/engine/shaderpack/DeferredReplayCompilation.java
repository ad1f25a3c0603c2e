/*
 * Sets up and rewrites shader sources for replay while a shaderpack compiles. stage picks a plan
 * per pack and returns either the original sources or the profile adapter's staged plan. enter
 * opens a Scope that installs a plan and a program name for the calling thread. The one-argument
 * transform then finds that scope and passes the source to the profile's adapter. Scopes nest:
 * each one remembers the scope that was current when it was made and puts it back on close, so
 * they must close in reverse order of opening, as try-with-resources does.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.FlwBackend;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.Loader;

public final class DeferredReplayCompilation {
    /**
     * The scope is per thread, so compilations on different threads never see each other's plan or
     * program name.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * Group 1 is the base program name and group 2 the index digits, with an optional underscore
     * between them. For example, deferred_12 gives deferred and 12.
     */
    private static final Pattern INDEXED_PROGRAM = Pattern.compile("^(setup|begin|prepare|deferred|composite|shadowcomp)_?(\\d+)$");

    private DeferredReplayCompilation() {
    }

    static ContractPatches.Plan stage(GuestShaderPack pack, Map<String, String> originals, DeferredOitProfile.Checked checked) throws IOException {
        var profile = checked.profile();
        // When the ausm mod is absent, the client reports the optifine host and the profile is
        // anything but SEUS, the plan keeps an immutable copy of the unmodified sources and no
        // replay profile.
        if(!Loader.isModLoaded("ausm") && FMLClientHandler.instance().hasOptifine() && profile != DeferredOitProfile.SEUS) {
            FlwBackend.LOGGER.info("Native host lacks the material target/compute ABI for {}; retaining native sources", profile);
            return new ContractPatches.Plan(Map.copyOf(originals), pack.prefix(), false);
        }
        return profile.adapter().stage(pack, originals, checked.recipe());
    }

    public static Scope enter(ContractPatches.Plan plan, String name) {
        return new Scope(plan, name);
    }

    public static boolean active() {
        var scope = CURRENT.get();
        // A scope whose plan is null, or whose plan has no replay profile, counts as inactive.
        return scope != null && scope.plan != null && scope.plan.replayProfile() != null;
    }

    public static String transform(String source, int type) {
        var scope = CURRENT.get();
        // Outside any scope the source comes back unchanged.
        return scope == null ? source : transform(scope.plan, scope.name, source, type);
    }

    static String transform(ContractPatches.Plan plan, String name, String source, int type) {
        if(plan == null || plan.replayProfile() == null) {
            return source;
        }
        // Strip the directory and the shader stage extension.
        name = name.substring(name.lastIndexOf('/') + 1).replaceFirst("\\.(?:vsh|fsh|gsh|csh)$", "");
        // Program zero is keyed by its base name, e.g. composite0 becomes composite.
        var indexedProgram = INDEXED_PROGRAM.matcher(name);
        if(indexedProgram.matches()) {
            // Leading zeros collapse, so composite_00 becomes composite and composite_01 becomes
            // composite1. A digit run beyond int range makes parseInt throw NumberFormatException.
            var index = Integer.parseInt(indexedProgram.group(2));
            name = indexedProgram.group(1) + (index == 0 ? "" : index);
        }
        // The replay profile string must exactly match a DeferredOitProfile constant name,
        // otherwise valueOf throws IllegalArgumentException. Example: shaders/composite0.fsh
        // becomes composite0 and then composite.
        return DeferredOitProfile.valueOf(plan.replayProfile()).adapter().transform(name, source, type);
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Field initializers run before the constructor body sets CURRENT, so this captures the
         * scope that was active before this one.
         */
        private final Scope previous = CURRENT.get();
        private final ContractPatches.Plan plan;
        private final String name;

        private Scope(ContractPatches.Plan plan, String name) {
            this.plan = plan;
            this.name = name;
            CURRENT.set(this);
        }

        @Override
        public void close() {
            if(previous == null) {
                // When there is no outer scope, the thread's entry is removed rather than set to
                // null.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
