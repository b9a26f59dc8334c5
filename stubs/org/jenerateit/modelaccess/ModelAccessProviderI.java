package org.jenerateit.modelaccess;

/**
 * Stand-in for the generator framework's service through which it gets model accesses.
 */
public interface ModelAccessProviderI {

	ModelAccessI getModelAccess();
}
