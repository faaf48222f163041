/*
 * Read preference constants; each constant's text equals its own name(), so getText and name()
 * agree.
 */
package com.syratec.foundation.db.data;

public enum ReadPreference {

	PRIMARY("PRIMARY"),
	PRIMARY_PREFERRED("PRIMARY_PREFERRED"), 
	SECONDARY("SECONDARY"),
	SECONDARY_PREFERRED("SECONDARY_PREFERRED");
	
	public final String text;
	
	ReadPreference(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
}
