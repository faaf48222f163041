/*
 * Selects how RetryConfig.getWaitTimeBeforeRetry spaces retries; each constant's text mirrors its
 * own name.
 */
package com.syratec.foundation.db.data;

public enum RetryStrategy {
	
	FIXED_INTERVAL ("FIXED_INTERVAL"), 
	REDUCING_INTERVAL("REDUCING_INTERVAL"), 
	RANDOM_INTERVAL("RANDOM_INTERVAL"), 
	INCREASING_INTERVAL("INCREASING_INTERVAL");
	
	private final String text;
	 
	private RetryStrategy(String t) {
		this.text=t;
	}
	
	public String getText() {
		return this.text;
	}		
}
