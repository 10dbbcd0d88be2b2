/*
 * Event type with no fields or methods of its own.
 */
package com.zf3.core.events;

public class GameEvent {
}
