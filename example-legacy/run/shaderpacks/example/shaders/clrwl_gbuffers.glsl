// Settings of the example pack's CrankShaft (clrwl_*) programs, listed in the shader host's pack menu.
#define CLRWL_EXAMPLE_SHADE 1 // [0 1 2]
