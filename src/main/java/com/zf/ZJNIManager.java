package com.zf;

import java.util.HashMap;
import java.util.Map;

/**
 * The services the engine calls, by name. The game view puts them here and hands this manager to
 * the engine, which looks each one up by its name.
 */
public class ZJNIManager {
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public void put(String name, Object object) {
		objects.put(name, object);
	}

	public Object get(String name) {
		return objects.get(name);
	}
}
