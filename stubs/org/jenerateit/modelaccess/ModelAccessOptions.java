package org.jenerateit.modelaccess;

import java.util.HashMap;

/**
 * Stand-in for the generator framework's options that a model access is given.
 */
public class ModelAccessOptions extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
