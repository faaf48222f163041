/*
 * Write concern constants; each carries text equal to its name, so getText and name() return the
 * same string.
 */
package com.syratec.foundation.db.data;

public enum WriteConcern {

	ACKNOWLEDGED("ACKNOWLEDGED"),
	UNACKNOWLEDGED("UNACKNOWLEDGED"), 
	REPLICA_ACKNOWLEDGED("REPLICA_ACKNOWLEDGED"),
	JOURNALED("JOURNALED");
	
	public final String text;
	
	WriteConcern(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
}
