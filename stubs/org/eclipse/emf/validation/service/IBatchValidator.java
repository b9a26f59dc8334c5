package org.eclipse.emf.validation.service;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for EMF Validation's batch validator, which runs only inside a started Eclipse platform.
 */
public interface IBatchValidator {

	void setIncludeLiveConstraints(boolean includeLiveConstraints);

	IStatus validate(EObject eObject);
}
