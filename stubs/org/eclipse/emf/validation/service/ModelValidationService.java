package org.eclipse.emf.validation.service;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.validation.model.EvaluationMode;

/**
 * Stand-in for EMF Validation's service, which runs only inside a started Eclipse platform: its
 * validators hand on to EMF's own Diagnostician, which checks every registered constraint, so
 * there are no live constraints to include apart.
 */
public class ModelValidationService {

	private static final ModelValidationService INSTANCE = new ModelValidationService();

	public static ModelValidationService getInstance() {
		return INSTANCE;
	}

	public IBatchValidator newValidator(EvaluationMode mode) {
		return new IBatchValidator() {
			@Override
			public void setIncludeLiveConstraints(boolean includeLiveConstraints) {
			}

			@Override
			public IStatus validate(EObject eObject) {
				return BasicDiagnostic.toIStatus(Diagnostician.INSTANCE.validate(eObject));
			}
		};
	}
}
