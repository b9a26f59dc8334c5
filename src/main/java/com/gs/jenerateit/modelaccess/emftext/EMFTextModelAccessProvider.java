/*
 * Collects resource factories and a log service handed in by the OSGi component runtime, and
 * creates model accesses from them. Factories are keyed by their "extension" service property in a
 * concurrent map. Each model access receives a read-only view of that map, so it sees factories
 * added or removed later. The log service is held statically so EMFTextModelAccess can log without
 * a provider reference.
 */
package com.gs.jenerateit.modelaccess.emftext;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.resource.Resource;
import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessProviderI;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public class EMFTextModelAccessProvider implements ModelAccessProviderI {

	private ComponentContext context = null;
	/**
	 * Static and shared by all instances; any method that logs before addLogService or after
	 * removeLogService has no service to use.
	 */
	private static LogService logger = null;
	
    protected final Map<String, Resource.Factory> extensionToFactoryMap = new ConcurrentHashMap<>();

	public EMFTextModelAccessProvider() {
		super();
	}
	
	public static LogService getLogService() {
		return logger;
	}
	
	@Override
	public ModelAccessI getModelAccess() {
		logger.log(LogService.LOG_DEBUG, "Create a new EMFText model access");
		// The unmodifiable map is a view rather than a copy; when the map is empty the constructor
		// throws IllegalArgumentException.
		return new EMFTextModelAccess(Collections.unmodifiableMap(this.extensionToFactoryMap));
	}

    public void startup(ComponentContext context) {
    	logger.log(LogService.LOG_INFO, "Startup");
        this.context = context;
    }

    public void shutdown(ComponentContext context) {
    	logger.log(LogService.LOG_INFO, "Shutdown");
        this.context = null;
    }

    public void modified(ComponentContext context) {
    	logger.log(LogService.LOG_INFO, "Modified");
        this.context = context;
    }

    public void addFactory(Resource.Factory factory, Map<?, ?> properties) {
    	logger.log(LogService.LOG_DEBUG, "Got factory '"+factory.getClass().getName()+"'");
    	if (properties != null && properties.containsKey("extension")) {
    		String extension = properties.get("extension").toString();
    		// A second factory for the same extension replaces the first.
    		this.extensionToFactoryMap.put(extension, factory);
    		logger.log(LogService.LOG_INFO, "Factory '"+factory.getClass().getName()+"' is added to map with extension '"+extension+"'");
    	} else {
    		logger.log(LogService.LOG_ERROR, "Factory '"+factory.getClass().getName()+"' does not have an extension property");
    	}
    }

    public void removeFactory(Resource.Factory factory, Map<?, ?> properties) {
    	logger.log(LogService.LOG_DEBUG, "Remove factory '"+factory.getClass().getName()+"'");
    	// The extension must match the one given when adding; without the property nothing is
    	// removed.
    	if (properties != null && properties.containsKey("extension")) {
    		String extension = properties.get("extension").toString();
    		// Removes this factory only; a different factory that has since replaced it stays.
    		this.extensionToFactoryMap.remove(extension, factory);
    		logger.log(LogService.LOG_INFO, "Factory '"+factory.getClass().getName()+"' is removed to map with extension '"+extension+"'");
    	} else {
    		logger.log(LogService.LOG_ERROR, "Factory '"+factory.getClass().getName()+"' does not have an extension property");
    	}
    }
	
    public void addLogService(LogService log) {
    	logger = log;
    	logger.log(LogService.LOG_INFO, "Logger service is attached");
    }

    public void removeLogService(LogService log) {
    	logger.log(LogService.LOG_INFO, "Logger service is dettached");
    	logger = null;
    }

}
