/*
 * Specializes the shared layer_sort.glsl kernel into sort-body GLSL for one of three modes.
 * Placeholders are replaced as text, and the result is wrapped in a dummy function so it parses as
 * an AST. The density store is then rewritten or removed, "*2u" factors inside flw_nodes
 * subscripts are collapsed, and mode-specific renames are applied. The dummy function's statements
 * are printed back, one per line.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;

import io.github.douira.glsl_transformer.ast.node.expression.Expression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.ArrayAccessExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.MultiplicationExpression;

import java.util.List;
import java.util.stream.Collectors;

final class DeferredSortShader {
    enum Mode {
        SEUS,
        MATERIAL,
        LIGHT
    }

    private DeferredSortShader() {
    }

    static String build(Mode mode, String pixel, String visibility) {
        // Layer counting is "true" for SEUS and MATERIAL and "false" for LIGHT, and the layer bias
        // is always "0u".
        var source = DeferredReplayShaders.resource("layer_sort.glsl")
                .replace("_FLW_SORT_PIXEL", pixel)
                .replace("_FLW_VISIBILITY_BODY", visibility)
                .replace("_FLW_SORT_COUNTS_LAYERS", Boolean.toString(mode != Mode.LIGHT))
                .replace("_FLW_SORT_LAYER_BIAS", "0u");
        // The wrapper exists only so loose statements parse; the return reads back just this
        // function's body, which unwraps it again.
        GlslAst ast = GlslAst.preprocessed("void _flw_sortBody(){" + source + "}");

        List<GlslAst.Assignment> stores = ast.assignments("flw_nodes[flw_node*2u+1u].w");
        // Exactly one matching store is required, so any change to the kernel's density write
        // fails loudly instead of being silently skipped.
        if (stores.size() != 1) {
            throw new UnsupportedOperationException("Deferred sort density store changed");
        }
        var store = stores.getFirst();
        if (mode == Mode.MATERIAL) {
            // Store the density with bit 31 cleared, keeping the node's existing unlit flag.
            store.value(ast.expression(
                    "(floatBitsToUint(transparentDensity)&0x7fffffffu)|(flw_nodes[flw_node*2u+1u].w&FLW_LAYER_UNLIT)"));
        } else {
            // SEUS and LIGHT drop the density write altogether.
            store.statement().detachAndDelete();
        }

        // Both lists are materialized before mutating the tree. For each flw_nodes subscript,
        // every "x*2u" inside the index becomes a clone of x. So "flw_node*2u+1u" becomes
        // "flw_node+1u", and this includes the expression just inserted for MATERIAL.
        for (ArrayAccessExpression access : ast.nodes(ArrayAccessExpression.class).toList()) {
            if (!GlslAst.matches(access.getLeft(), "flw_nodes")) {
                continue;
            }
            Expression index = access.getRight();
            for (MultiplicationExpression product : ast.nodes(MultiplicationExpression.class)
                    .filter(node -> node == index || node.hasAncestor(index)).toList()) {
                if (GlslAst.matches(product.getRight(), "2u")) {
                    // The left operand is cloned because replaceByAndDelete removes the product
                    // along with its children.
                    product.replaceByAndDelete(product.getLeft().cloneInto(ast.tree.getRoot()));
                }
            }
        }
        if (mode == Mode.LIGHT) {
            ast.rename("flw_heads", "flw_lightHeads");
            ast.renameFunction("flw_layerBefore", "flw_lightBefore");
        } else if (mode == Mode.SEUS) {
            ast.replaceExpression("flw_length+0u", "flw_visible", true);
        }
        return ast.function("_flw_sortBody").getBody().getStatements().stream()
                .map(GlslAst::print).collect(Collectors.joining("\n"));
    }
}
