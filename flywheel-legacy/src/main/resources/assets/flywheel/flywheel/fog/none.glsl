vec4 flw_fogFilter(vec4 color) {
    return color;
}
