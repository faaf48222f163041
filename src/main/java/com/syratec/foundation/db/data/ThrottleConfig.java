/*
 * Query limits for an entity: a per-second query cap, a default result limit and a
 * ThrottleStrategy. The no-argument constructor leaves both numbers at zero and the strategy null,
 * and no value is range-checked here. Note that the strategy accessors are named getStrategy and
 * setStrategy.
 */
package com.syratec.foundation.db.data;

public class ThrottleConfig {
	
	private int maxQueriesPerSecond;
	
	private long defaultResultLimit;
	 
	private ThrottleStrategy throttleStrategy;
	
	public ThrottleConfig() {
		
	}
	
	public ThrottleConfig(int maxQueriesPerSecond, long defaultResultLimit, ThrottleStrategy strategy) {
		
		this.maxQueriesPerSecond=maxQueriesPerSecond;
		
		this.defaultResultLimit = defaultResultLimit;
		
		this.throttleStrategy = strategy;		
	}

	public int getMaxQueriesPerSecond() {
		return maxQueriesPerSecond;
	}

	public void setMaxQueriesPerSecond(int maxQueriesPerSecond) {
		this.maxQueriesPerSecond = maxQueriesPerSecond;
	}

	public long getDefaultResultLimit() {
		return defaultResultLimit;
	}

	public void setDefaultResultLimit(long defaultResultLimit) {
		this.defaultResultLimit = defaultResultLimit;
	}

	public ThrottleStrategy getStrategy() {
		return throttleStrategy;
	}

	public void setStrategy(ThrottleStrategy strategy) {
		this.throttleStrategy = strategy;
	}
	
}
