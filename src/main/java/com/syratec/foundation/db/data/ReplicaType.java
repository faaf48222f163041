/*
 * Replica role constants; each constant's text always equals its name.
 */
package com.syratec.foundation.db.data;

public enum ReplicaType {

	PRIMARY("PRIMARY"),
	SECONDARY("SECONDARY"),
	CACHE("CACHE");
	
	public final String text;
	
	ReplicaType(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
}
