/*
 * Pulls a guest shader's interface declarations out of a parsed `GlslAst`, editing the tree in
 * place and returning what was taken. `vertexInputs` detaches the named guest vertex inputs and
 * reports each with its printed type. `fragmentOutputs` checks that each output is a single
 * explicitly located `vec4`, then strips its qualifiers. `fragmentCoordinates` deletes
 * `gl_FragCoord` redeclarations and reports their layout flags. Unsupported shapes throw
 * `UnsupportedOperationException`, which can happen after earlier declarations in the same call
 * have already been edited.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import io.github.douira.glsl_transformer.ast.node.declaration.InterfaceBlockDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.LiteralExpression;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.LayoutQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.NamedLayoutQualifierPart;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.util.Type;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/// Small declaration-aware helpers for a guest shader's vertex inputs and fragment outputs.
public final class GlslInterface {
    /// Vertex inputs that a guest shader may declare and that are lifted out of its source.
    private static final Set<String> GUEST_INPUTS = Set.of(
            "mc_Entity",
            "iris_Entity",
            "mc_midTexCoord",
            "at_tangent",
            "at_midBlock",
            "ausm_ChunkOffsetInstanced",
            "a_Offset"
    );

    private GlslInterface() {
    }

    /// Remove the guest vertex inputs, returning their names and GLSL types.
    ///
    /// Unsupported array input forms are rejected rather than guessed.
    public static Map<String, String> vertexInputs(GlslAst ast) {
        var result = new Object2ObjectArrayMap<String, String>();
        // The matching globals are collected with `toList()` first, so detaching nodes inside the
        // loop does not disturb the stream being filtered.
        for (var declaration : ast.globals().filter(declaration -> GlslAst.storage(declaration, StorageQualifier.StorageType.IN) || GlslAst.storage(declaration, StorageQualifier.StorageType.ATTRIBUTE)).toList()) {
            // One declaration may name several variables, and only the guest ones are taken; for
            // `in vec4 mc_Entity, foo;` only `mc_Entity` is removed.
            var members = declaration.getMembers().stream().filter(member -> GUEST_INPUTS.contains(member.getName().getName())).toList();
            for (var member : members) {
                // Both `vec4 mc_Entity[2]` (array on the member) and `vec4[2] mc_Entity` (array on
                // the shared type) are refused.
                if (member.getArraySpecifier() != null || declaration.getType().getTypeSpecifier().getArraySpecifier() != null) {
                    throw new UnsupportedOperationException("Guest vertex inputs cannot be arrays");
                }
                // The type comes from the specifier the declaration's members share, so `attribute
                // vec4 mc_Entity;` yields `mc_Entity` → `vec4`; a repeated name overwrites the
                // earlier entry.
                result.put(member.getName().getName(), GlslAst.print(declaration.getType().getTypeSpecifier()).strip());
                member.detachAndDelete();
            }
            // Once every member has been taken, the now empty declaration statement is deleted
            // too, so `in vec4 mc_Entity, at_tangent;` disappears entirely while `in vec4
            // mc_Entity, foo;` leaves `in vec4 foo;`.
            if (declaration.getMembers().isEmpty()) {
                declaration.getParent().detachAndDelete();
            }
        }
        return result;
    }

    /// Return explicitly located fragment outputs by location and strip their type qualifiers so the host may place them.
    ///
    /// Fragment-output interface blocks are rejected.
    public static Int2ObjectMap<String> fragmentOutputs(GlslAst ast) {
        var result = new Int2ObjectArrayMap<String>();
        // The whole tree is checked before any edit, so a rejected output block leaves the tree
        // untouched.
        if (ast.nodes(InterfaceBlockDeclaration.class).anyMatch(block -> GlslAst.storage(block.getTypeQualifier(), StorageQualifier.StorageType.OUT))) {
            throw new UnsupportedOperationException("Fragment output blocks are unsupported");
        }
        for (var declaration : ast.globals().filter(declaration -> GlslAst.storage(declaration, StorageQualifier.StorageType.OUT)).toList()) {
            // Each declaration must be a non-array builtin `vec4` with exactly one member, so `out
            // vec4 a, b;` and `out vec3 c;` are both refused.
            if (!(declaration.getType().getTypeSpecifier() instanceof BuiltinNumericTypeSpecifier type) || type.type != Type.F32VEC4 || type.getArraySpecifier() != null || declaration.getMembers().size() != 1) {
                throw new UnsupportedOperationException("OIT needs a single vec4 fragment output per declaration");
            }
            var member = declaration.getMembers().getFirst();
            var name = member.getName().getName();
            if (member.getArraySpecifier() != null) {
                throw new UnsupportedOperationException("OIT output arrays are unsupported");
            }
            // Gathers every named layout part called `location` across all layout qualifiers on
            // the declaration; `layout(location = 1) out vec4 c;` gives one part, and a value-less
            // `location` part is also collected.
            var locations = declaration.getType().getTypeQualifier().getParts()
                    .stream()
                    .flatMap(part -> part instanceof LayoutQualifier layout ? layout.getParts().stream() : Stream.empty())
                    .filter(NamedLayoutQualifierPart.class::isInstance)
                    .map(NamedLayoutQualifierPart.class::cast)
                    .filter(part -> part.getName().getName().equals("location"))
                    .toList();
            // A missing location, a repeated one, or a non-literal value such as an identifier is
            // refused.
            if (locations.size() != 1 || !(locations.getFirst().getExpression() instanceof LiteralExpression literal) || !literal.isInteger()) {
                throw new UnsupportedOperationException("OIT fragment output needs a literal location: " + name);
            }
            // `toIntExact` throws `ArithmeticException` when the literal does not fit an `int`.
            var location = Math.toIntExact(literal.getInteger());
            // Negatives short-circuit before `put`; otherwise `put` returning a previous name
            // means a second output claimed the same location.
            if (location < 0 || result.put(location, name) != null) {
                throw new UnsupportedOperationException("Invalid or duplicate fragment output location: " + location);
            }
            // The entire type qualifier is dropped, including `out`, `layout` and anything else,
            // so `layout(location = 0) out vec4 color;` becomes the plain global `vec4 color;`.
            declaration.getType().setTypeQualifier(null);
        }
        return result;
    }

    /**
     * Pairs the rewritten guest source with its guest vertex input names mapped to GLSL type text,
     * as produced by `GuestGlslRewriter.rewrite`.
     */
    public record Rewritten(String source, Map<String, String> variables) {
    }

    /// Layout features declared on a `gl_FragCoord` redeclaration.
    public record Coordinates(boolean upperLeft, boolean integerCenter) {
    }

    /// Remove `gl_FragCoord` redeclarations, reporting the layout features they asked for.
    public static Coordinates fragmentCoordinates(GlslAst ast) {
        var upperLeft = false;
        var integerCenter = false;
        for (var declaration : ast.globals().filter(declaration -> GlslAst.storage(declaration, StorageQualifier.StorageType.IN)).toList()) {
            // Only `in` declarations that name `gl_FragCoord` are touched.
            if (declaration.getMembers().stream().noneMatch(member -> member.getName().getName().equals("gl_FragCoord"))) {
                continue;
            }
            // Layout parts are found by scanning every named part in the tree for those under this
            // declaration; only part names are kept, and values are ignored.
            var layout = ast.nodes(NamedLayoutQualifierPart.class).filter(part -> part.hasAncestor(declaration)).map(part -> part.getName().getName()).collect(Collectors.toSet());
            // Flags are OR-ed, so if any redeclaration asks for a feature, the result reports it.
            upperLeft |= layout.contains("origin_upper_left");
            integerCenter |= layout.contains("pixel_center_integer");
            // The whole declaration statement is deleted, including any other members declared
            // alongside `gl_FragCoord`.
            declaration.getParent().detachAndDelete();
        }
        return new Coordinates(upperLeft, integerCenter);
    }
}
