// Stand-in for Forge/FML's FMLInitializationEvent: the lifecycle event handed to each mod's @Mod.EventHandler once the game and its GL context are up.
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {
}
