package com.evrozo.client;

/** 
 * A {@link SyncException} subtype.
 */
public final class SyncFailure extends SyncException
{

	/**
	 * Adds nothing to SyncException beyond its type.
	 */
	SyncFailure(String text) {
		super(text);
	}
	
}
