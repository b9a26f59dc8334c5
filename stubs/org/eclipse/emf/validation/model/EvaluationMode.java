package org.eclipse.emf.validation.model;

/**
 * Stand-in for EMF Validation's evaluation modes, which run only inside a started Eclipse platform.
 */
public enum EvaluationMode {
	BATCH
}
