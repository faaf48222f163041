package com.syratec.foundation;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.db.vcc.VccHostInfoManager;
import com.syratec.foundation.asyncwebclient.F9WebClient;
import com.syratec.foundation.httpclient.HttpService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

/**
 * Provides a Spring application context utility to get references
 * to services loaded into Spring.
 *
 */
@Configuration
public class SccAppContextUtil implements ApplicationContextAware {
	private static Logger logger = LoggerFactory.getLogger(SccAppContextUtil.class);
	/**
	 * Static so plain, non-Spring code can reach beans. It stays null until Spring creates this
	 * bean and calls setApplicationContext, and every lookup below throws NullPointerException
	 * before then.
	 */
	private static ApplicationContext ctx;

	/**
	 * Spring will call this method when the context is loading
	 * @param appContext The Spring application context instance
	 * @throws BeansException An error occurred during the application
	 * context initialization
	 */
	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		logger.info("Setting SCC foundation application context...");
		// If more than one context creates this bean, the last one set wins for every caller.
		SccAppContextUtil.ctx = appContext;
	}
	
	/**
	 * Gets the application context instance
	 * @return The application context instance
	 */
	public static ApplicationContext getApplicationContext() {
		return ctx;
	}
		
	/**
	* Retrieve a given service from the application context by name
	* @param name The service name to retrieve
	* @param type The type of service to retrieve
	* @return Service class requested
	* @throws BeansException A Spring error occurred
	*/
	public static <T> T getService(String name, Class<T> type) throws BeansException {
		// Fails with a BeansException when no bean has this name or the bean is not of the given
		// type.
		return ctx.getBean(name, type);
	}
	
	/**
	 * Gets an instance of the service matching the specified type from the application context.
	 * 
	 * @param type The type of service to retrieve
	 * @return Service class requested
	 * @throws BeansException A Spring error occurred
	 */
	public static <T> T getService(Class<T> type) throws BeansException {
		// Lookup by type fails with a BeansException when there is no bean of that type or more
		// than one.
		return ctx.getBean(type);
	}
	
	public static F9WebClient getWebClientService() {
		return getService(F9WebClient.class);
	}
	
	/**
	* Retrieve the HTTP Service from the application context
	* @return The HTTP service instance
	*/
	public static HttpService getHttpService() {
		return getService("httpService", HttpService.class);
	}
	
	/**
	* Retrieve the DBAccess Service from the application context
	* @return The DBAccess service instance
	* @throws BeansException
	*/	
	public static IDBAccessService getDBAccessService() throws BeansException {
		return getService("sccDBAccessService", IDBAccessService.class);
	}
	
	/**
	* Retrieve the DBAccess Service configuration settings from the application context
	* @return The DBAccess configuration settings
	* @throws BeansException
	*/	
	public static DBAccessConfig getDBConfig() throws BeansException {
		return getService(DBAccessConfig.class);
	}
	
	/**
	* Retrieve the AppConfig Service from the application context
	* @return The AppConfig service instance
	* @throws BeansException
	*/
	public static SccAppConfigService getAppConfigService() throws BeansException {
		return getService("sccAppConfigService", SccAppConfigService.class);
	}
	
	/**
	 * Gets a reference to the SccTenantInfoManager
	 * @return reference to the SccTenantInfoManager
	 */
	public static SccTenantInfoManager getSccTenantInfoManager() {
		// Not a Spring lookup; the instance comes from the class's static getInstance.
		return SccTenantInfoManager.getInstance();
	}
	
	/**
	 * Gets a reference to the VccHostInfoManager
	 * @return reference to the VccHostInfoManager
	 */
	public static VccHostInfoManager getVccHostInfoManager() {
		return VccHostInfoManager.getInstance();
	}

}
