/*
 * Holds one text string in a SyncItem, given at construction.
 */
package com.evrozo.client;

public final class NamedValue extends SyncItem {

	String text;

	public NamedValue(String text) {
		this.text = text;
	}
}
