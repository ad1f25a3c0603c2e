/*
 * Rewrites a native chunk fragment shader and the OIT fragment source into one fragment shader.
 * `transform` checks the native source and turns its colour output into a plain global. It then
 * renames the native `main` to `_flw_nativeMain` and moves the native declarations into the OIT
 * source in place of that source's `main` and `in` globals. A new `main` is appended that runs the
 * native code, discards almost transparent fragments and hands the colour to `_flw_writeChunkOit`.
 * The version is raised to the number given, keeping the vertex shader's profile.
 */
package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.Profile;
import io.github.douira.glsl_transformer.ast.node.Version;
import io.github.douira.glsl_transformer.ast.node.VersionStatement;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.ExtensionDirective;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier.StorageType;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.util.Type;

import java.util.Map;

final class NativeChunkShader {
    private NativeChunkShader() {
    }

    static String transform(String vertex, String fragment, String oit, int version) {
        var nativeAst = GlslAst.preprocessed(fragment);
        // Validation and colour capture run before any renaming, so `validate` still sees the
        // shader exactly as the native program had it.
        validate(nativeAst);
        var color = captureColor(nativeAst);

        nativeAst.function("main");
        nativeAst.renameFunction("main", "_flw_nativeMain");
        var ast = GlslAst.preprocessed(oit);
        var tree = ast.tree;
        ast.function("main").detachAndDelete();
        // The OIT source's own inputs are dropped, so the merged shader's inputs are only the
        // native ones, which match the vertex shader it is linked with. The matches are collected
        // into a list before deleting so the tree is not changed during the stream.
        ast.globals()
                .filter(global -> GlslAst.storage(global, StorageType.IN))
                .toList()
                .forEach(global -> global.getParent().detachAndDelete());
        // Extension directives are placed before all declarations because GLSL requires
        // `#extension` lines ahead of other code. The remaining native globals are then placed
        // before the functions.
        ast.inject(nativeAst, ASTInjectionPoint.BEFORE_DECLARATIONS,
                ExtensionDirective.class::isInstance);
        ast.inject(nativeAst, ASTInjectionPoint.BEFORE_FUNCTIONS, global -> true);
        // With `color` as `fragColor`, the generated `main` discards a fragment whose alpha is
        // 0.0005 and passes one with alpha 0.5 on to `_flw_writeChunkOit(fragColor)`.
        tree.injectNode(ASTInjectionPoint.END, ast.declaration("""
                void main() {
                    _flw_nativeMain();
                    if (%s.a < 1e-3) discard;
                    _flw_writeChunkOit(%s);
                }
                """.formatted(color, color)));
        var nativeVersion = GlslAst.preprocessed(vertex).tree.getVersionStatement();
        // The profile comes from the vertex shader the merged fragment shader is linked with. If
        // that shader has no `#version` line, the profile is compatibility.
        tree.setVersionStatement(new VersionStatement(Version.fromNumber(version),
                nativeVersion == null ? Profile.COMPATIBILITY : nativeVersion.getNormalizedProfile()));

        var root = (Root) tree.getRoot();
        // Pre-1.30 `varying` qualifiers become `in` to suit the raised version.
        root.nodeIndex.getStream(StorageQualifier.class)
                .filter(qualifier -> qualifier.storageType == StorageType.VARYING)
                .forEach(qualifier -> qualifier.storageType = StorageType.IN);
        return ast.source();
    }

    /**
     * Accepts the native fragment shader only when a uniform declaration has a member named
     * `u_BlockTex`. It also requires that the shader has no buffer storage, no reference to
     * `gl_FragData` or `gl_FragDepth`, no call to `imageStore` or to any function starting with
     * `atomic` or `imageAtomic`, and no identifier starting with `_flw_`, the prefix used for the
     * names this class injects.
     */
    private static void validate(GlslAst ast) {
        var tree = ast.tree;
        var root = (Root) tree.getRoot();
        boolean blockTexture = ast.globals()
                .anyMatch(global -> GlslAst.storage(global, StorageType.UNIFORM) && global.getMembers().stream()
                        .anyMatch(member -> member.getName().getName().equals("u_BlockTex")));
        boolean sideEffects = root.nodeIndex.getStream(StorageQualifier.class)
                .anyMatch(qualifier -> qualifier.storageType == StorageType.BUFFER) ||
                ast.references("gl_FragData") ||
                ast.references("gl_FragDepth") ||
                root.nodeIndex.getStream(FunctionCallExpression.class).anyMatch(call -> {
                    var name = call.getFunctionName();
                    return name != null && (name.getName().equals("imageStore") ||
                            name.getName().startsWith("atomic") || name.getName().startsWith("imageAtomic"));
                });
        boolean synthetic = root.nodeIndex.getStream(Identifier.class)
                .anyMatch(identifier -> identifier.getName().startsWith("_flw_"));
        if (!blockTexture || sideEffects || synthetic) {
            throw new UnsupportedOperationException("Unvalidated native chunk fragment contract");
        }
    }

    /**
     * Supports two forms and returns the name of the global that the generated `main` reads. A
     * shader that writes `gl_FragColor` must declare no `out` globals, and its writes are
     * redirected to a new `vec4 _flw_nativeColor`. Otherwise exactly one `out` declaration is
     * allowed, and it must be a single non-array `vec4 fragColor` with no initializer. `out vec4
     * fragColor;` becomes the plain global `vec4 fragColor;`, while `out vec4 color;` is rejected.
     */
    private static String captureColor(GlslAst ast) {
        var outputs = ast.globals().filter(global -> GlslAst.storage(global, StorageType.OUT)).toList();
        boolean legacy = ast.references("gl_FragColor");
        if (legacy) {
            if (!outputs.isEmpty()) {
                throw new UnsupportedOperationException("Native chunk shader mixes colour outputs");
            }
            ast.replaceReferences(Map.of("gl_FragColor", "_flw_nativeColor"));
            ast.tree.injectNode(ASTInjectionPoint.BEFORE_FUNCTIONS, ast.declaration("vec4 _flw_nativeColor;"));
            return "_flw_nativeColor";
        }

        if (outputs.size() != 1) {
            throw new UnsupportedOperationException("Native chunk shader needs one colour output");
        }
        var output = outputs.getFirst();
        if (output.getMembers().size() != 1 ||
                !"fragColor".equals(output.getMembers().getFirst().getName().getName()) ||
                output.getMembers().getFirst().getArraySpecifier() != null ||
                output.getMembers().getFirst().getInitializer() != null ||
                !(output.getType().getTypeSpecifier() instanceof BuiltinNumericTypeSpecifier numeric) ||
                numeric.type != Type.F32VEC4 ||
                numeric.getArraySpecifier() != null) {
            throw new UnsupportedOperationException("Native chunk shader needs a scalar vec4 fragColor output");
        }
        output.getParent().replaceByAndDelete(ast.declaration("vec4 fragColor;"));
        return "fragColor";
    }
}
