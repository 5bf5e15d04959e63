// Paper API stand-in.
package org.bukkit.event;

public abstract class Event {
}
