/*
 * Trace levels held by ProfilerConfig; each constant's text equals its own name.
 */
package com.syratec.foundation.db.data;

public enum TraceLevel {

	INFO("INFO"),
	DEBUG("DEBUG"), 
	SLOWQUERY("SLOWQUERY"),
	ERROR("ERROR"),
	ALL("ALL");
	
	public final String text;
	
	TraceLevel(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
}
