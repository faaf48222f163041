package com.syratec.foundation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listens for the application context being stopped or closed.
 * When that happens, it will clean up anything that it was registered for
 */
@Component
public class SccShutdownListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(SccShutdownListener.class);
	private static final Object MUTEX = new Object();
	private static boolean applicationStopping = false;
	private static final List<Object> registeredObjects = new ArrayList<Object>();
	
	/**
	 * Objects that are neither AutoCloseable nor DisposableBean are ignored, and one implementing
	 * both is only closed. Failures are logged and swallowed so the remaining objects still get
	 * disposed.
	 */
	private static void disposeObject(Object object) {
		LOGGER.debug("Disposing object [{}]", object);
		try {
			if (object instanceof AutoCloseable) {
				((AutoCloseable)object).close();
			} else if (object instanceof DisposableBean) {
				((DisposableBean)object).destroy();
			}
		} catch (Exception e) {
			LOGGER.error("Failed to dispose object [{}]: {}", new Object[]{object, e.getMessage(), e});
		}
	}
	
	/**
	 * Register any object so that it will be cleaned up when the application stop signal is received.
	 * If the application is already stopping, the object is disposed of right away.
	 * 
	 * @param object the object to clean up
	 */
	public static void registerObject(Object object) {
		LOGGER.debug("Registering object [{}] for disposal", object);
		boolean shouldDispose;
		synchronized (MUTEX) {
			// Decide under the lock but dispose outside it, so a slow close cannot block shutdown
			// or other registrations.
			shouldDispose = applicationStopping;
			if (!shouldDispose) {
				registeredObjects.add(object);
			}
		}
		
		if (shouldDispose) {
			disposeObject(object);
		}
	}
	
	/**
	 * Stop and close may both fire. The second call finds the list empty, so nothing is disposed
	 * twice.
	 */
	@EventListener(classes = {ContextStoppedEvent.class, ContextClosedEvent.class})
	public void shutdown() {
		LOGGER.debug("Application stopping");
		
		List<Object> objectsForDisposal;
		synchronized(MUTEX) {
			applicationStopping = true;
			objectsForDisposal = new ArrayList<>(registeredObjects);
			registeredObjects.clear();
		}
		
		for (Object object : objectsForDisposal) {
			disposeObject(object);
		}
	}
}
