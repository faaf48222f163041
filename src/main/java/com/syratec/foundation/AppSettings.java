package com.syratec.foundation;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Provides access the application settings through Spring configuration bean.
 */
@Configuration
@ConfigurationProperties(prefix = "")
class AppSettings {
	private SccAppConfig appConfig = new SccAppConfig();
	
	/**
	 * Exposes bean property "app", so every app.* setting is bound into this map.
	 */
	public SccAppConfig getApp() {
		return appConfig;
	}
}
