#version 120

void main() {
    vec4 color;
    vec2 light;
    float ao;
    vec4 overlay;
    clrwl_computeFragment(vec4(1.0), color, light, ao, overlay);
    gl_FragData[0] = color;
}
