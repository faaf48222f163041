package com.syratec.foundation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * Provides access to dynamic configuration settings via SccAppConfig
 * This class is a Singleton that supports a way to access application
 * settings in a services node.
 *
 */
@Configuration
public class SccAppConfigService {
	private static Logger 				logger 				= LoggerFactory.getLogger(SccAppConfigService.class);
	private static final String 		SVC_NODE = "services";
	/**
	 * Static, so the cache is shared by every instance. Each key's settings are read once and
	 * later changes to the application settings are not seen.
	 */
	private static Map<String, SccAppConfig>  	svcMap = new ConcurrentHashMap<>();
	@Autowired
	private AppSettings appSettings;
	
	/**
	 * Gets the application configuration mapping.
	 * 
	 * @return The application configuration map instance
	 */
	public SccAppConfig getAppSettings() {
		return appSettings.getApp();
	}
	
	/**
	 * Gets the Map representation of the backend service node that includes
	 * a mapping of the custom service properties.  The result is cached per key.
	 *
	 * @param key The name of the node under "services" to retrieve settings for.
	 * @return The Map representation of the backend service node and settings contained
	 * within the service node.
	 */
	public SccAppConfig getAppSvcSetting(String key) {
		logger.trace("Retrieving AppSvcConfig for {}...", key);
		// ConcurrentHashMap stores nothing when the mapping returns null, so a missing node is
		// looked up and logged again on every call. A null key throws NullPointerException.
		return svcMap.computeIfAbsent(key, s -> createMappedSvc(key));
	}
	
	/**
	 * creates the service node from the global application configuration settings.
	 * @param key The node under services used to retrieve service related 
	 *  settings from the application settings.
	 * @return Map of service related settings from the application
	 * settings; null if the node cannot be found.
	 */
	private SccAppConfig createMappedSvc(String key) {
		SccAppConfig appCfg = getAppSettings();
		Object svcObj = appCfg.getObject(SVC_NODE);
		if (!(svcObj instanceof HashMap)) {
			logger.error("The app.{} property is not a valid map or cannot be found!", SVC_NODE);
			return null;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> servicesMap = (HashMap<String, Object>)svcObj;
		if (servicesMap.containsKey(key)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> svcMap = (HashMap<String, Object>)servicesMap.get(key);
			if (svcMap != null) {
				SccAppConfig sccAppCfg = new SccAppConfig();
	    		// Shallow copy: nested maps stay shared with the application settings.
	    		sccAppCfg.putAll(Collections.unmodifiableMap(svcMap));
				return sccAppCfg;
			}
		} else {
			logger.error("app.{}.{} property cannot be found!", SVC_NODE, key);
		}
		
		return null;
	}
}
