/*
 * Stand-in for the in-memory store of device access attributes, which is not available here. It
 * keeps one attribute of each kind per device id.
 */
package com.cisco.nm.dice.daa;

import java.util.HashMap;
import java.util.Map;

public class SimpleRepository {
	private final Map<String, DAA> attrs = new HashMap<String, DAA>();

	public void setAttr(String id, DAA daa) {
		attrs.put(id + " " + daa.getType(), daa);
	}

	/**
	 * Returns null when no attribute of that kind was set for id.
	 */
	public String getValue(String id, DAAType type) {
		DAA daa = attrs.get(id + " " + type);
		return daa == null ? null : daa.getValue();
	}
}
