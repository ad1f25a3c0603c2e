#include "flywheel:internal/uniforms/fog.glsl"
