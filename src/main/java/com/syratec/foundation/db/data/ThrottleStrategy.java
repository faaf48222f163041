/*
 * Strategy values held by ThrottleConfig; each constant's text equals its name, read through
 * getText.
 */
package com.syratec.foundation.db.data;

public enum ThrottleStrategy {
	
	FAIL_NEW_QUERY ("FAIL_NEW_QUERY"), 
	QUEUE_SQL_EXECUTION("QUEUE_SQL_EXECUTION"), 
	IGNORE("IGNORE");
	
	private final String text;
	 
	private ThrottleStrategy(String t) {
		this.text=t;
	}
	
	public String getText() {
		return this.text;
	}		
}
