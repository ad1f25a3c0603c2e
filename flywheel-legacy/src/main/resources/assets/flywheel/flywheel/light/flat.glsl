// Flat light: the light the vertex carries, unchanged.
void flw_shaderLight() {
}
