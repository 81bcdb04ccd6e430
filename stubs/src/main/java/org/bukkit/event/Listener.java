// Stand-in for the Paper API: a marker for classes with event handlers.
package org.bukkit.event;

public interface Listener {}
