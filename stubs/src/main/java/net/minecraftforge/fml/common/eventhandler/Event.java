// Stand-in for Forge's Event: the base type of everything posted on an event bus.
package net.minecraftforge.fml.common.eventhandler;

/**
 * Empty here; Forge's Event also carries canceled and result state.
 */
public class Event {
}
