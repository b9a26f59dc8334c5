/*
 * Loads a model from a zip stream, one EMF resource per zip entry, with each entry parsed by the
 * resource factory registered for its filename extension. loadElements parses every entry into a
 * fresh resource set and then resolves cross-references across all resources. It validates each
 * resource's first root object and reports problems through the inherited addInfo and addError. It
 * gathers every contained object, disposes and detaches adapters, and unloads the resources. open,
 * close and isOpen only toggle a flag that loadElements does not consult.
 */
package com.gs.jenerateit.modelaccess.emftext;

import com.gs.gapp.language.gapp.resource.gapp.analysis.GappReferenceCache;
import com.gs.gapp.language.gapp.resource.gapp.mopp.GappLayoutInformationAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.SingletonAdapterImpl;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.jenerateit.util.StringTools;
import org.osgi.service.log.LogService;

public class EMFTextModelAccess extends MessageProviderModelAccess {

    public static final String PRODUCT_NAME = "EMF model access";
    
	/**
	 * Maps a filename extension without the dot, such as "gapp", to the factory that parses files
	 * with that extension; loadElements registers each pair in the resource set.
	 */
	private final Map<String, Resource.Factory> factoryInstanceMap;
	private boolean open = false;
	/**
	 * Options from init and loadElements are merged into this instance, so they accumulate across
	 * calls.
	 */
	private ModelAccessOptions maOptions = new ModelAccessOptions();

	public EMFTextModelAccess(Map<String, Resource.Factory> factoryInstanceMap) {
		super();
		// An empty map is rejected because no zip entry could then be matched to a parser.
		if (factoryInstanceMap == null || factoryInstanceMap.isEmpty()) {
			throw new IllegalArgumentException("Can not start loading EMFText models with no parsers available. Please add one or more parser bundles (Eclipse Plug-Ins) to your generation unit or generator setup this EMFText model access needs to load your model files. Please see also the documentation about your specific modelling extension for further instructions.");
		}
		this.factoryInstanceMap = factoryInstanceMap;
	}

    /* (non-Javadoc)
     * @see org.jenerateit.modelaccess.MessageProviderModelAccess#getName()
     */
    @Override
    public String getName() {
        return PRODUCT_NAME;
    }
    
    /* (non-Javadoc)
     * @see org.jenerateit.modelaccess.MessageProviderModelAccess#getDescription()
     */
    @Override
    public String getDescription() {
        return "This model access is based on the EMF framework.";
    }
    
	@Override
	public void init(ModelAccessOptions options) {
		if (options != null && this.maOptions != null) {
			this.maOptions.putAll(options);
		}
	}
	
	@Override
	public Object open() {
		open = true;
		return this;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isProgram() {
		return false;
	}

	@Override
	public void selectElements(Collection<?> elements) {
	}

	@Override
	public Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {

		if (input == null) {
			throw new NullPointerException("The input for an model access may not be null");
		}

		// additional options that got passed
		if (options != null && this.maOptions != null) {
			this.maOptions.putAll(options);
		}

		ResourceSet rs = getResourceSet();

		// Registration must precede createResource, which chooses a factory by the URI's extension
		// and returns null if none matches, raising the exception below.
		for (String dslFilenameExtension : factoryInstanceMap.keySet()) {
			Resource.Factory factoryInstance = factoryInstanceMap.get(dslFilenameExtension);
			rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put(dslFilenameExtension, factoryInstance);
		}

		// parser options that switch off layout recording, location map, EMF validation and problem markers
		Map<Object, Object> parserOptions = new HashMap<>();
		parserOptions.put("DISABLE_LAYOUT_INFORMATION_RECORDING", Boolean.TRUE);
        parserOptions.put("DISABLE_LOCATION_MAP", Boolean.TRUE);
        parserOptions.put("DISABLE_EMF_VALIDATION", Boolean.TRUE);
        parserOptions.put("DISABLE_CREATING_MARKERS_FOR_PROBLEMS", Boolean.TRUE);

        ZipInputStream zis = new ZipInputStream(input);

        ZipEntry ze = null;
        try (zis) {
			while((ze = zis.getNextEntry()) != null) {

				URI resourceURI = URI.createURI(ze.getName());

				// Entry names like "model/a.gapp" are relative and become
				// "/in-memory-model/model/a.gapp", giving every resource an absolute URI for
				// cross-references to resolve against.
				if (resourceURI.isRelative()) {
					resourceURI = URI.createURI("/in-memory-model/"+ze.getName());
				}

				Resource resourceFromMemory = rs.createResource(resourceURI);
				if (resourceFromMemory == null) {
					throw new ModelAccessException("Can not create an ecore resource for entry '" + ze.getName()+"'");
				}

				try {
					resourceFromMemory.load(new BufferedInputStream(zis) {
						// we override the 'close' method, because if zis gets closed we won't
						// be able to read the next entry in the stream (IOException gets thrown)
						@Override
						public void close() throws IOException {
							// we do on purpose nothing here
						}
					}, parserOptions);
				} catch (IOException ex) {
					throw new ModelAccessException("Exception occured while loading the ecore resource '" + ze.getName()+"' from zip entry", ex);
				}

		        // Closing the entry skips any unread bytes so the next getNextEntry starts at the
		        // following entry's header.
		        zis.closeEntry();

			}

			zis.close();
		} catch (IOException ex) {
			throw new ModelAccessException("Problems while read DSL files from zipped input stream", ex);
		}

        // Resolving runs only after every entry is loaded, so references between files resolve
        // whatever their order in the zip. References to resources not yet in the set may add new
        // resources here.
        EcoreUtil.resolveAll(rs);

		Collection<EObject> result = new ArrayList<>();

		for (Resource aResource : rs.getResources()) {
			// Resources with platform URIs are left unvalidated; only models read from the zip, or
			// other non-platform resources, are checked.
			boolean skipValidation = aResource.getURI().isPlatform();

			if (!skipValidation && !aResource.getContents().isEmpty()) {
				// Only the first root object is validated, and a resource with no contents is not
				// validated.
				IStatus status = validateResourceRootObject(aResource.getContents().iterator().next());

				if (status != null && status.getSeverity() == IStatus.ERROR) {
					addValidationErrorMessages(aResource, status);
				}

			}

			// Objects are gathered before adapters are removed and resources unloaded, so the
			// returned list keeps references to them after the resources are emptied.
			for(TreeIterator<EObject> allContents = aResource.getAllContents(); allContents.hasNext();) {
				result.add(allContents.next());
			}

			EList<Resource.Diagnostic> errors = aResource.getErrors();

			if (errors != null && errors.size() > 0) {

				for (Resource.Diagnostic diagnostic : errors) {
					addError("Error in " + aResource.getURI() + " in " + diagnostic.getLocation() + " at line "+diagnostic.getLine()+": "+diagnostic.getMessage());
				}

			}

		}

		ArrayList<Adapter> adaptersToBeRemoved = new ArrayList<>();

		for (EObject eObj : result) {
			// Each adapter list is copied before iterating because dispose may detach the adapter
			// from the list being walked, which would otherwise fail with a concurrent
			// modification.
			for (Adapter adapter : new ArrayList<>(eObj.eAdapters())) {
				cleanupAdapter(adapter);
				adaptersToBeRemoved.add(adapter);
			}
			// detach all adapters from the object
			eObj.eAdapters().clear();
			eObj.eAdapters().removeAll(adaptersToBeRemoved);
		}

		adaptersToBeRemoved.clear();

		for (Resource aResource : rs.getResources()) {
			for (Adapter adapter : new ArrayList<>(aResource.eAdapters())) {
				cleanupAdapter(adapter);
				adaptersToBeRemoved.add(adapter);
			}
			// detach all adapters from the resource
			aResource.eAdapters().clear();
			aResource.eAdapters().removeAll(adaptersToBeRemoved);
		}

		adaptersToBeRemoved.clear();

		for (Adapter adapter : new ArrayList<>(rs.eAdapters())) {
			cleanupAdapter(adapter);
			adaptersToBeRemoved.add(adapter);
		}
		// detach all adapters from the resource set
		rs.eAdapters().clear();
		rs.eAdapters().removeAll(adaptersToBeRemoved);

		for (Resource aResource : rs.getResources()) {
			// remove everything from the resource that was parsed
			aResource.unload();
		}

		return result;

	}

	/**
	 * Releases what an adapter holds according to its type; an adapter of any other type is left
	 * alone, and the caller detaches it in either case.
	 */
	private void cleanupAdapter(Adapter adapter) {
		if (adapter instanceof SingletonAdapterImpl) {
			((SingletonAdapterImpl)adapter).dispose();
		} else if (adapter instanceof ChangeRecorder) {
			((ChangeRecorder)adapter).dispose();
		} else if (adapter instanceof ItemProviderAdapter) {
			((ItemProviderAdapter)adapter).dispose();
		} else if (adapter instanceof GappReferenceCache) {
			((GappReferenceCache)adapter).clear();
		} else if (adapter instanceof GappLayoutInformationAdapter) {
			// layout information holds nothing to dispose; the caller detaches it
		}
	}

	private IStatus validateResourceRootObject(EObject root) {
		ModelValidationService service = ModelValidationService.getInstance();
		IBatchValidator validator = service.newValidator(EvaluationMode.BATCH);
		validator.setIncludeLiveConstraints(true);
		return validator.validate(root);

	}

	/**
	 * Walks the diagnostic tree depth-first, writing each message on its own line with a fixed
	 * four-space indent at every depth.
	 */
	private void collectValidationErrorMessages(Resource resource, Diagnostic diagnostic, StringBuilder validationMessages) {
		validationMessages.append("    ").append(diagnostic.getMessage()).append(StringTools.NEWLINE);

		for (Diagnostic diagnosticChild : diagnostic.getChildren()) {
			collectValidationErrorMessages(resource, diagnosticChild, validationMessages);
		}

	}

	/**
	 * Reports the status and then every child recursively; INFO becomes an info message, WARNING
	 * an error message labelled warning, and any other severity an error message.
	 */
	private void addValidationErrorMessages(Resource resource, IStatus status) {

		switch (status.getSeverity()) {

		case IStatus.INFO:
			addInfo("Validation info in " + resource.getURI() + ": "  + status.getMessage());
			break;

		case IStatus.WARNING:
			addError("Validation warning in " + resource.getURI()  + ": " + status.getMessage());
			break;

		default:
			addError("Validation error in " + resource.getURI()  + ": " + status.getMessage());
			break;

		}

		for (IStatus statusChild : status.getChildren()) {
			addValidationErrorMessages(resource, statusChild);
		}

	}

	/**
	 * Uses the log service held statically by the provider.
	 */
	protected void logError(Resource.Diagnostic d) {
		EMFTextModelAccessProvider.getLogService().log(LogService.LOG_ERROR, 
				"Found error in " + d.getLocation() + " at line "+d.getLine()+": "+d.getMessage());
	}
	
	/**
	 * Each call returns a new set, so resources from an earlier load never mix with the current
	 * one; subclasses may override this to supply a configured set.
	 */
	protected ResourceSet getResourceSet() {
		return new ResourceSetImpl();
	}
    
}
