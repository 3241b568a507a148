/*
 * Stand-in for a device access attribute, one credential of a device, which is not available here.
 */
package com.cisco.nm.dice.daa;

public class DAA {
	private final DAAType type;
	private final String value;

	/**
	 * The repository files the attribute under the id given to SimpleRepository.setAttr, so the id
	 * here is not kept.
	 */
	public DAA(String id, DAAType type, String value) {
		this.type = type;
		this.value = value;
	}

	public DAAType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
