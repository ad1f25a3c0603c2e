// Light of the loaded sections, read from two R32UI buffer textures bound by InstancedLight.
//
// _flw_lightLut: words 0-2 hold the minimum section coordinate (x, y, z, as signed ints), words
// 3-5 the extent in sections, then one word per section of that box, x fastest then z then y:
// 0 when the section has no light stored, else 1 + its index in _flw_lightSections.
// _flw_lightSections: 1024 words per section, one byte per block (block light in the high and
// sky light in the low nibble), four blocks per word, x fastest then z then y.
uniform usamplerBuffer _flw_lightLut;
uniform usamplerBuffer _flw_lightSections;

bool _flw_sectionIndex(ivec3 section, out int index) {
    ivec3 origin = ivec3(texelFetch(_flw_lightLut, 0).r, texelFetch(_flw_lightLut, 1).r, texelFetch(_flw_lightLut, 2).r);
    ivec3 size = ivec3(texelFetch(_flw_lightLut, 3).r, texelFetch(_flw_lightLut, 4).r, texelFetch(_flw_lightLut, 5).r);
    ivec3 local = section - origin;
    if (any(lessThan(local, ivec3(0))) || any(greaterThanEqual(local, size))) {
        return false;
    }
    uint entry = texelFetch(_flw_lightLut, 6 + local.x + size.x * (local.z + size.z * local.y)).r;
    index = int(entry) - 1;
    return entry != 0u;
}

// Block and sky light (0-15 each) at a block, false where no light is stored for its section.
bool flw_lightFetch(ivec3 blockPos, out vec2 levels) {
    int section;
    if (!_flw_sectionIndex(blockPos >> 4, section)) {
        return false;
    }
    ivec3 inner = blockPos & 15;
    int block = inner.x + 16 * (inner.z + 16 * inner.y);
    uint word = texelFetch(_flw_lightSections, section * 1024 + (block >> 2)).r;
    uint value = (word >> (uint(block & 3) * 8u)) & 0xFFu;
    levels = vec2(float(value >> 4u), float(value & 15u));
    return true;
}

// Light coordinate at a position (origin-relative world space), taken from the block in front of
// the face and blended with its neighbours across the face; ao darkens where neighbours are
// solid (no stored light counts as fully lit, 1.0).
bool flw_light(vec3 worldPos, vec3 normal, out vec2 light, out float ao) {
    vec3 n = normalize(normal);
    vec3 samplePos = worldPos + n * 0.5;
    ivec3 centre = ivec3(floor(samplePos));
    vec2 levels;
    if (!flw_lightFetch(centre, levels)) {
        return false;
    }
    // The two axes across the face, picked from the normal's dominant axis.
    vec3 a = abs(n);
    ivec3 u = a.x >= a.y && a.x >= a.z ? ivec3(0, 1, 0) : ivec3(1, 0, 0);
    ivec3 v = a.z >= a.x && a.z >= a.y ? ivec3(0, 1, 0) : ivec3(0, 0, 1);
    vec3 f = fract(samplePos) - 0.5;
    ivec3 su = f.x * float(u.x) + f.y * float(u.y) + f.z * float(u.z) < 0.0 ? -u : u;
    ivec3 sv = f.x * float(v.x) + f.y * float(v.y) + f.z * float(v.z) < 0.0 ? -v : v;
    vec2 sum = levels;
    float weight = 1.0;
    float lit = 1.0;
    ivec3 neighbours[3] = ivec3[3](centre + su, centre + sv, centre + su + sv);
    for (int i = 0; i < 3; i++) {
        vec2 other;
        if (flw_lightFetch(neighbours[i], other)) {
            sum += other;
            weight += 1.0;
            lit += other == vec2(0.0) ? 0.6 : 1.0;
        } else {
            lit += 1.0;
        }
    }
    light = flw_lightLevels(sum / weight);
    ao = lit / 4.0;
    return true;
}
