/*
 * Holds one pending int event in a static field that every instance shares: addEvent overwrites
 * it, and getNextEvent reads it and, when asked, resets it to 0.
 */
package com.zf;

import android.content.Context;

import com.zf.util.AppLogger;

public class ZEventDispatcher {
	
	private Context context;

	/**
	 * A single slot, not a queue: a second addEvent before a read replaces the first.
	 */
	private static int event;

	public ZEventDispatcher(Context context) {
		this.context = context;
	}

	public void addEvent(int event_id) {
		event = event_id;
		AppLogger.log("Event Dispatcher", "event added: " + event);
	}

	public void clearEvent() {
		AppLogger.log("Event Dispatcher", "event cleared");
		event = 0;
	}

	public int getNextEvent(boolean consume) {

		int tempEvent = event;
		AppLogger.log("Event Dispatcher", "event id read: " + tempEvent);
		if (consume) {

			clearEvent();
		}

		return tempEvent;

	}
}
