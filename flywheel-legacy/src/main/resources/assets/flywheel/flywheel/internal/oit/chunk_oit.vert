// Stand-alone vertex stage so the chunk OIT fragment links on its own; only the fragment source
// is used, merged into native terrain programs.
void main() {
    gl_Position = vec4(0.0, 0.0, 0.0, 1.0);
}
