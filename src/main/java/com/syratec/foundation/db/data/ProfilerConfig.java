/*
 * Holds whether profiling is on and at which TraceLevel; the no-argument constructor leaves
 * profiling disabled and the trace level null until the setters run.
 */
package com.syratec.foundation.db.data;

public class ProfilerConfig {
	
	private boolean profilerEnabled;
	
	private TraceLevel traceLevel;
	
	public ProfilerConfig() {
		
	}
	
	public ProfilerConfig(boolean enabled, TraceLevel traceLevel) {
		
		this.profilerEnabled = enabled;
		
		this.traceLevel = traceLevel;
	}

	public boolean isProfilerEnabled() {
		return profilerEnabled;
	}

	public void setProfilerEnabled(boolean enabled) {
		this.profilerEnabled = enabled;
	}

	public TraceLevel getTraceLevel() {
		return traceLevel;
	}

	public void setTraceLevel(TraceLevel traceLevel) {
		this.traceLevel = traceLevel;
	} 
}
