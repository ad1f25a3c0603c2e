/*
 * Compile-time constants for the mod's id, display name and version, plus a second id and name
 * pair.
 */
package dev.engine_room.flywheel;

public class Tags {
    public static final String MODID = "flywheel";
    public static final String MODNAME = "CrankShaft";
    public static final String VERSION = "1.2.0+mc1.12.2";

    public static final String VANILLIN_ID = "vanillin";
    public static final String VANILLIN_NAME = "Vanillate";

    private Tags() {
    }
}
