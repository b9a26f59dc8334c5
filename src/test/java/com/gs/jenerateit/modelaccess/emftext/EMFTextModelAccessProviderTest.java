/*
 * Checks the provider that binds a LogService and Resource.Factory services and hands out
 * EMFTextModelAccess instances, calling its bind, unbind and lifecycle methods directly instead of
 * through an OSGi runtime. The first test reads the static LOG that RECORDING_LOG fills, and gets
 * the bound log service back through the provider's static getLogService. The second shows that an
 * access keeps following later factory binds and unbinds. The third matches the Declarative
 * Services XML against the provider's public methods by reflection.
 */
package com.gs.jenerateit.modelaccess.emftext;

import static com.gs.jenerateit.modelaccess.emftext.EMFTextModelAccessTest.LOG;
import static com.gs.jenerateit.modelaccess.emftext.EMFTextModelAccessTest.RECORDING_LOG;
import static com.gs.jenerateit.modelaccess.emftext.EMFTextModelAccessTest.ecore;
import static com.gs.jenerateit.modelaccess.emftext.EMFTextModelAccessTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.jenerateit.modelaccess.ModelAccessException;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class EMFTextModelAccessProviderTest {

	@Test
	void logsEachLifecycleStepThroughTheBoundLogService() {
		// LOG is static and also filled by other tests, so it is emptied before the expected
		// sequence is built up.
		LOG.clear();
		EMFTextModelAccessProvider provider = new EMFTextModelAccessProvider();
		provider.addLogService(RECORDING_LOG);
		// The lifecycle methods get null for their ComponentContext; the expected log shows each
		// writing a level 3 entry.
		provider.startup(null);
		provider.modified(null);
		new EMFTextModelAccess(Map.of("ecore", new EcoreResourceFactoryImpl())).logError(new XMIException("broken", "a.ecore", 3, 1));
		provider.shutdown(null);
		assertSame(RECORDING_LOG, EMFTextModelAccessProvider.getLogService());
		provider.removeLogService(RECORDING_LOG);

		// Levels are OSGi LogService constants: 3 is LOG_INFO for the lifecycle steps and 1 is
		// LOG_ERROR for the parse error.
		assertEquals(List.of("3 Logger service is attached", "3 Startup", "3 Modified", "1 Found error in a.ecore at line 3: broken (a.ecore, 3, 1)",
				"3 Shutdown", "3 Logger service is dettached"), LOG);
		// Unbinding the log service clears the static reference, which is why getLogService is
		// checked before the removal above.
		assertNull(EMFTextModelAccessProvider.getLogService());
	}

	@Test
	void bindsFactoriesByTheirExtensionIntoAViewThatAccessesHandedOutSee() throws Exception {
		EMFTextModelAccessProvider provider = new EMFTextModelAccessProvider();
		provider.addLogService(RECORDING_LOG);
		// Cleared after binding the log so that the attach entry is not part of what follows.
		LOG.clear();
		// A factory registered without an "extension" property is expected to log exactly one
		// error (level 1) and stay unbound, so no access can be handed out yet.
		provider.addFactory(new EcoreResourceFactoryImpl(), Map.of());
		assertEquals(1, LOG.stream().filter(entry -> entry.startsWith(LogService.LOG_ERROR + " ")).count());
		// With no factory bound, getModelAccess throws IllegalArgumentException rather than
		// returning an access.
		IllegalArgumentException none = assertThrows(IllegalArgumentException.class, provider::getModelAccess);
		assertTrue(none.getMessage().contains("parser bundles"));

		Resource.Factory first = new EcoreResourceFactoryImpl();
		provider.addFactory(first, Map.of("extension", "ecore"));
		// This one access is kept for the rest of the test; factories bound or removed afterwards
		// still change what it loads.
		EMFTextModelAccess access = (EMFTextModelAccess) provider.getModelAccess();
		List<Resource> created = new ArrayList<>();
		Resource.Factory later = uri -> {
			Resource resource = new EcoreResourceFactoryImpl().createResource(uri);
			created.add(resource);
			return resource;
		};
		// A second factory for "ecore" replaces the first, so the load below creates its resource
		// through later and created grows to 1.
		provider.addFactory(later, Map.of("extension", "ecore"));
		access.loadElements(zip("b.ecore", ecore("b", "name=\"X\"")), null);
		assertEquals(1, created.size());
		// unbinding the replaced factory leaves its replacement bound
		provider.removeFactory(first, Map.of("extension", "ecore"));
		access.loadElements(zip("b.ecore", ecore("b", "name=\"X\"")), null);
		assertEquals(2, created.size());

		// With the last "ecore" factory gone, the held access can no longer parse b.ecore and the
		// provider refuses to hand out new accesses.
		provider.removeFactory(later, Map.of("extension", "ecore"));
		assertThrows(ModelAccessException.class, () -> access.loadElements(zip("b.ecore", ecore("b", "name=\"X\"")), null));
		assertThrows(IllegalArgumentException.class, provider::getModelAccess);
	}

	@Test
	void componentDescriptionNamesMethodsTheProviderHas() throws Exception {
		Element component;
		// The Declarative Services description is read from the test classpath; the try closes the
		// stream once it is parsed.
		try (InputStream xml = getClass().getResourceAsStream("/OSGI-INF/EMFTextModelAccessProvider.xml")) {
			component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		}
		// Class.forName fails the test if the implementation class named in the XML cannot be
		// found.
		Class<?> provider = Class.forName(((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class"));
		assertSame(EMFTextModelAccessProvider.class, provider);
		// getMethod finds only public methods and throws NoSuchMethodException, failing the test,
		// when a lifecycle attribute names no public method taking a ComponentContext.
		for (String lifecycle : List.of("activate", "modified", "deactivate")) {
			provider.getMethod(component.getAttribute(lifecycle), ComponentContext.class);
		}
		NodeList references = component.getElementsByTagName("reference");
		// Exactly two service references are expected in the description.
		assertEquals(2, references.getLength());
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			Class<?> service = Class.forName(reference.getAttribute("interface"));
			for (String method : List.of(reference.getAttribute("bind"), reference.getAttribute("unbind"))) {
				// Each bind and unbind name must match a public method taking either the service
				// alone or the service plus a Map of service properties, the two shapes
				// addLogService and addFactory use.
				assertTrue(Arrays.stream(provider.getMethods()).anyMatch(m -> m.getName().equals(method)
						&& (Arrays.equals(m.getParameterTypes(), new Class<?>[] { service })
								|| Arrays.equals(m.getParameterTypes(), new Class<?>[] { service, Map.class }))), method);
			}
		}
	}
}
