/*
 * Builds one GLSL source that combines the instance vertex code of several instance types into an
 * uber shader. After the shared storage-buffer declarations, each type's dependencies, instance
 * struct, unpack code and vertex source are appended in list order. Each vertex source is wrapped
 * in macros that rename FlwInstance and flw_instanceVertex to per-index names. A final function
 * then switches on _flw_instanceType, so a type's list position is its case label.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.component.InstanceStructComponent;
import dev.engine_room.flywheel.backend.compile.component.SsboInstanceComponent;
import dev.engine_room.flywheel.backend.glsl.SourceComponent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GuestInstanceShader {
    static String source(List<InstanceType<?>> types) {
        var result = new StringBuilder("""
            layout(std430,binding=0) readonly buffer _FlwGuestTypeBases { uvec4 _flw_typeBases[]; };
            layout(std430,binding=1) readonly buffer _FlwGuestInstances { uint _flw_instances[]; };
            uint _flw_instanceType;
            """);
        // Shared across all types, so a dependency that several types include is emitted only
        // once.
        var included = new HashSet<String>();
        for (int index = 0; index < types.size(); index++) {
            var type = types.get(index);
            var vertex = FlwPrograms.SOURCES.get(type.vertexShader());
            for (var dependency : vertex.included()) {
                append(dependency, included, result);
            }
            result.append(new InstanceStructComponent(type, "FlwInstance_" + index).source());
            result.append(new SsboInstanceComponent(type, index).source());
            // For index 2, FlwInstance becomes FlwInstance_2 and flw_instanceVertex becomes
            // flw_instanceVertex_2 until the #undef lines.
            result.append("\n#define FlwInstance FlwInstance_")
                    .append(index)
                    .append("\n#define flw_instanceVertex flw_instanceVertex_")
                    .append(index)
                    .append('\n')
                    .append(vertex.source())
                    .append("\n#undef FlwInstance\n#undef flw_instanceVertex\n");
        }
        // For index 0, this emits "case 0u:
        // flw_instanceVertex_0(_flw_unpackInstance_0(objectUint)); break;".
        result.append("void _flw_instanceVertexUber(uint objectUint) { switch (_flw_instanceType) {\n");
        for (int index = 0; index < types.size(); index++) {
            result.append("case ").append(index).append("u: flw_instanceVertex_")
                    .append(index)
                    .append("(_flw_unpackInstance_")
                    .append(index)
                    .append("(objectUint)); break;\n");
        }
        return result.append("} }\n").toString();
    }

    private static void append(SourceComponent source, Set<String> included, StringBuilder result) {
        // The name is recorded before recursing, so a component is emitted once, after its
        // dependencies, and a cycle stops.
        if (!included.add(source.name())) {
            return;
        }
        for (var dependency : source.included()) {
            append(dependency, included, result);
        }
        result.append(source.source()).append('\n');
    }
}
