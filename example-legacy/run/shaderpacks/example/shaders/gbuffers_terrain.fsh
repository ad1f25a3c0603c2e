#version 120
uniform sampler2D gtexture;
varying vec4 color;
varying vec2 texcoord;

void main() {
    /* DRAWBUFFERS:0 */
    gl_FragData[0] = color * texture2D(gtexture, texcoord);
}
