/*
 * Rewrites one compute shader's shared vec3 array, named shared_memory with dimensions 256 by 9,
 * into a flat shared float array, and returns every other source unchanged. patch screens sources
 * by text and caches each rewritten result under its full source string. transform parses the
 * source and finds the single matching declaration. It then replaces element reads, element writes
 * and whole-row reads, in that order, with calls to injected helper functions, deletes the
 * declaration and prints the tree. Any use it cannot rewrite raises IllegalStateException.
 */
package dev.engine_room.flywheel.iris.compile.patches;

import dev.engine_room.flywheel.backend.FlwBackend;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.ArrayAccessExpression;
import io.github.douira.glsl_transformer.ast.node.expression.binary.BinaryExpression;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;
import io.github.douira.glsl_transformer.util.LRUCache;

import java.util.List;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.vulkan.VulkanGlsl;

/** Packs one exact Photon vec3 shared_memory pattern into a flat float array instead of patching general compute shaders. */
public final class PhotonSharedMemory {
    /**
     * Keyed by the entire shader text, so a repeated source skips parsing; sized at 64 entries.
     */
    private static final Map<String, String> CACHE = new LRUCache<>(64);

    private PhotonSharedMemory() {
    }

    public static String patch(String source) {
        // A cheap substring test comes first: a source lacking either marker is returned as-is and
        // never enters the cache.
        if (!source.contains("Photon Shader by Example Author") || !source.contains("shared_memory")) {
            return source;
        }
        // An IllegalStateException from transform propagates to the caller of patch.
        return CACHE.computeIfAbsent(source, PhotonSharedMemory::transform);
    }

    /**
     * After this, the next patch call re-parses every matching source.
     */
    public static void clear() {
        CACHE.clear();
    }

    private static String transform(String source) {
        SingleASTTransformer<JobParameters> parser = new SingleASTTransformer<>();
        TranslationUnit tree = parser.parseSeparateTranslationUnit(source);
        Root root = tree.getRoot();
        // Counts array sizes from both the declarator and the type specifier, so the [256, 9] test
        // holds wherever the sizes are written.
        List<TypeAndInitDeclaration> declarations = root.nodeIndex.getStream(TypeAndInitDeclaration.class)
            .filter(declaration -> VulkanGlsl.hasStorage(declaration.getType().getTypeQualifier(), StorageQualifier.StorageType.SHARED)
                && ASTPrinter.printSimple(declaration.getType().getTypeSpecifier()).equals("vec3")
                && declaration.getMembers().size() == 1
                && declaration.getMembers().getFirst().getName().getName().equals("shared_memory")
                && VulkanGlsl.dimensions(root, declaration.getMembers().getFirst().getArraySpecifier(),
                    declaration.getType().getTypeSpecifier().getArraySpecifier()).equals(List.of(256, 9)))
            .toList();
        // Zero matches or several matches leave the source as written.
        if (declarations.size() != 1) {
            return source;
        }
        // The injected helpers use these four names, so an existing identifier with any of them
        // would clash with the inserted declarations.
        if (root.identifierIndex.has("_flwPhotonSkySh") || root.identifierIndex.has("_flwPhotonReadSh")
            || root.identifierIndex.has("_flwPhotonWriteSh") || root.identifierIndex.has("_flwPhotonReadRow")) {
            throw new IllegalStateException("Photon shared-memory helper name collision");
        }

        // Collected before any rewriting: the two-index element accesses shared_memory[s][c], both
        // reads and assignment targets.
        List<ArrayAccessExpression> accesses = root.nodeIndex.getStream(ArrayAccessExpression.class)
            .filter(PhotonSharedMemory::sample)
            .toList();

        // Reads are rewritten first, so a read nested in a write's right side or index is already
        // a helper call when that write is printed. The reverse order would delete those nested
        // nodes along with the replaced assignment while they are still in the list.
        for (ArrayAccessExpression access : accesses) {
            if (write(access)) {
                continue;
            }
            access.replaceByAndDelete(parser.parseExpression(root, read(access)));
        }

        for (ArrayAccessExpression access : accesses) {
            if (!write(access)) {
                continue;
            }
            BinaryExpression update = (BinaryExpression) access.getParent();
            String value = ASTPrinter.printSimple(update.getRight());
            // For +=, e.g. shared_memory[i][j] += x becomes _flwPhotonWriteSh(int(i), int(j),
            // _flwPhotonReadSh(int(i), int(j)) + (x)). Any other compound assignment throws.
            switch (update.getExpressionType()) {
                case ASSIGNMENT:
                    break;
                case ADDITION_ASSIGNMENT:
                    value = read(access) + " + (" + value + ")";
                    break;
                default:
                    throw new IllegalStateException("Photon shared-memory update changed: " + update.getExpressionType());
            }

            ArrayAccessExpression row = (ArrayAccessExpression) access.getLeft();
            String sampleIndex = ASTPrinter.printSimple(row.getRight());
            String coefficient = ASTPrinter.printSimple(access.getRight());
            // Index text is pasted verbatim, and twice for +=, so increment or decrement operators
            // are refused rather than duplicated.
            if (sampleIndex.contains("++") || sampleIndex.contains("--")
                || coefficient.contains("++") || coefficient.contains("--")) {
                throw new IllegalStateException("Photon shared-memory index has side effects");
            }
            // _flwPhotonWriteSh returns the stored vector, so the call still yields the value the
            // assignment expression did.
            update.replaceByAndDelete(parser.parseExpression(root,
                "_flwPhotonWriteSh(int(" + sampleIndex + "), int(" + coefficient + "), " + value + ")"));
        }

        // The element accesses are gone by now, so any remaining single-index access is a whole
        // row, shared_memory[s].
        List<ArrayAccessExpression> rows = root.nodeIndex.getStream(ArrayAccessExpression.class)
            .filter(access -> access.getLeft() instanceof ReferenceExpression reference
                && reference.getIdentifier().getName().equals("shared_memory"))
            .toList();
        for (ArrayAccessExpression row : rows) {
            if (write(row)) {
                throw new IllegalStateException("Photon shared-memory row is written as a whole");
            }
            row.replaceByAndDelete(parser.parseExpression(root,
                "_flwPhotonReadRow(int(" + ASTPrinter.printSimple(row.getRight()) + "))"));
        }

        // Removes the whole declaration statement. A shared_memory identifier left after that is a
        // use none of the rewrites covered, such as passing the array itself.
        declarations.getFirst().getParent().detachAndDelete();
        if (root.identifierIndex.has("shared_memory")) {
            throw new IllegalStateException("Photon shared-memory access shape changed");
        }

        // 6912 floats is 256 samples × 9 coefficients × 3 components. Element (s, c) starts at
        // float (s * 9 + c) * 3; for s = 2 and c = 4 that is 66, so it occupies floats 66 to 68.
        tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_ALL,
            "shared float _flwPhotonSkySh[6912];",
            """
                vec3 _flwPhotonReadSh(int sampleIndex, int coefficient) {
                    int offset = (sampleIndex * 9 + coefficient) * 3;
                    return vec3(_flwPhotonSkySh[offset], _flwPhotonSkySh[offset + 1], _flwPhotonSkySh[offset + 2]);
                }
                """,
            """
                vec3 _flwPhotonWriteSh(int sampleIndex, int coefficient, vec3 value) {
                    int offset = (sampleIndex * 9 + coefficient) * 3;
                    _flwPhotonSkySh[offset] = value.x;
                    _flwPhotonSkySh[offset + 1] = value.y;
                    _flwPhotonSkySh[offset + 2] = value.z;
                    return value;
                }
                """,
            """
                vec3[9] _flwPhotonReadRow(int sampleIndex) {
                    vec3 coefficients[9];
                    for (int coefficient = 0; coefficient < 9; ++coefficient) {
                        coefficients[coefficient] = _flwPhotonReadSh(sampleIndex, coefficient);
                    }
                    return coefficients;
                }
                """);
        // The logged sizes match 2304 vectors at 16 bytes versus 12 bytes each: 36864 versus 27648
        // bytes.
        FlwBackend.LOGGER.info("Photon sky SH shared storage packed from 36 KiB to 27 KiB");
        return ASTPrinter.print(PrintType.INDENTED, tree);
    }

    /**
     * True for the outer access of shared_memory[s][c], whose left operand is itself an access
     * based on the shared_memory reference.
     */
    private static boolean sample(ArrayAccessExpression access) {
        return access.getLeft() instanceof ArrayAccessExpression row
            && row.getLeft() instanceof ReferenceExpression reference
            && reference.getIdentifier().getName().equals("shared_memory");
    }

    /**
     * Matches any binary expression whose type name ends in ASSIGNMENT and has this access on its
     * left. This includes compound forms that transform then throws on.
     */
    private static boolean write(ArrayAccessExpression access) {
        return access.getParent() instanceof BinaryExpression parent
            && parent.getLeft() == access
            && parent.getExpressionType().name().endsWith("ASSIGNMENT");
    }

    private static String read(ArrayAccessExpression access) {
        ArrayAccessExpression row = (ArrayAccessExpression) access.getLeft();
        return "_flwPhotonReadSh(int(" + ASTPrinter.printSimple(row.getRight()) + "), int("
            + ASTPrinter.printSimple(access.getRight()) + "))";
    }
}
