// Stand-in for the Paper API: the base of every event.
package org.bukkit.event;

public abstract class Event {}
