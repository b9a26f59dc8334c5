package com.gs.gapp.language.gapp.resource.gapp.analysis;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Stand-in for the language parser plug-in's adapter that caches resolved references.
 */
public class GappReferenceCache extends AdapterImpl {

	private final Map<Object, Object> cache = new HashMap<>();

	public void clear() {
		cache.clear();
	}
}
