package org.jenerateit.modelaccess;

/**
 * Stand-in for the generator framework's exception for a model that can not be loaded.
 */
public class ModelAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelAccessException(String message) {
		super(message);
	}

	public ModelAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
