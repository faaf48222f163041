/*
 * Retry settings plus the rule for the wait before the next attempt. The defaults are retry
 * enabled, three retries, a fixed interval and a 2000 ms ceiling. getWaitTimeBeforeRetry derives
 * each delay from the strategy, that ceiling and the previous wait supplied by the caller.
 */
package com.syratec.foundation.db.data;

import java.util.Random;

public class RetryConfig {
	
	private boolean retryEnabled=true;
	
	private int maxRetry=3;
	
	private RetryStrategy retryStrategy=RetryStrategy.FIXED_INTERVAL;
	
	private int maxWaitTimeMillisBeforeRetry=2000;

	public RetryConfig() {
		
	}
	
	public RetryConfig(boolean enabled, int maxRetry, RetryStrategy strategy, int maxWaitTime) {
		
		this.retryEnabled = enabled;
		
		this.maxRetry=maxRetry;
		
		this.retryStrategy = strategy;
		
		this.maxWaitTimeMillisBeforeRetry = maxWaitTime;
	}

	public boolean isRetryEnabled() {
		return retryEnabled;
	}

	public void setRetryEnabled(boolean enabled) {
		this.retryEnabled = enabled;
	}

	public int getMaxRetry() {
		return maxRetry;
	}

	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
	}

	/**
	 * A null strategy behaves like FIXED_INTERVAL and returns the ceiling unchanged.
	 */
	public int getWaitTimeBeforeRetry(int previousWaitTime) { 
		
		if( this.retryStrategy!=null ) {
			
			if( this.retryStrategy==RetryStrategy.FIXED_INTERVAL ) {
				return this.getMaxWaitTimeMillisBeforeRetry();
			}
			else {
				
				Random randomProvider = new Random(); 
				
				// Uniform in 0..ceiling inclusive, and a new Random is built on each call. A
				// negative ceiling makes nextInt throw IllegalArgumentException.
				int randomWaitTime = randomProvider.nextInt(this.maxWaitTimeMillisBeforeRetry + 1);
				
				switch (this.retryStrategy) {
				
				    case RANDOM_INTERVAL : 
				    	return randomWaitTime;
				    	
				    case INCREASING_INTERVAL : 
				    	// Grows when the caller feeds each result back in: ceiling 2000, previous
				    	// 3000 and random 500 give 5500.
				    	return randomWaitTime+this.maxWaitTimeMillisBeforeRetry+previousWaitTime;
				    	
				    case REDUCING_INTERVAL : 
				    	// Ceiling 2000, previous 1500 and random 300 give 800. Previous 2600 and
				    	// random 400 give -200, which the check below turns into 2000.
				    	randomWaitTime = randomWaitTime+(this.maxWaitTimeMillisBeforeRetry-previousWaitTime);
				    	if(randomWaitTime<0) {
				    		randomWaitTime=this.maxWaitTimeMillisBeforeRetry;
				    	}
				    	return randomWaitTime;
				    	
				    default: 
				    	return this.maxWaitTimeMillisBeforeRetry;
				}
			}
		}
		
		else {
			return this.getMaxWaitTimeMillisBeforeRetry();
		}		
	}

	public RetryStrategy getRetryStrategy() {
		return retryStrategy;
	}

	public void setRetryStrategy(RetryStrategy retryStrategy) {
		this.retryStrategy = retryStrategy;
	}

	public int getMaxWaitTimeMillisBeforeRetry() {
		return maxWaitTimeMillisBeforeRetry;
	}

	public void setMaxWaitTimeMillisBeforeRetry(int retryTimeMillis) {
		this.maxWaitTimeMillisBeforeRetry = retryTimeMillis;
	}

	@Override
	public String toString() {
		return "RetryConfig{" +
				"retryEnabled=" + retryEnabled +
				", maxRetry=" + maxRetry +
				", retryStrategy=" + retryStrategy +
				", maxWaitTimeMillisBeforeRetry=" + maxWaitTimeMillisBeforeRetry +
				'}';
	}
}
