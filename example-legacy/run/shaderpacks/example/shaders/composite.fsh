#version 120
uniform sampler2D gcolor;
varying vec2 uv;

void main() {
    /* DRAWBUFFERS:0 */
    gl_FragData[0] = texture2D(gcolor, uv);
}
