#version 120
uniform sampler2D gtexture;
varying vec2 texcoord;

void main() {
    vec4 color;
    vec2 light;
    float ao;
    vec4 overlay;
    clrwl_computeFragment(texture2D(gtexture, texcoord), color, light, ao, overlay);
    /* DRAWBUFFERS:0 */
    gl_FragData[0] = vec4(mix(overlay.rgb, color.rgb, overlay.a), color.a);
}
