/*
 * Exercises EMFTextModelAccess as handed out by a provider with one factory bound for "ecore", and
 * supplies the fixtures the provider test imports. ecore builds a one-class Ecore package, zip
 * packs named entries into one in-memory archive, and loadElements reads the entries of that
 * archive. That lets each test check cross-entry references, failure messages, validation messages
 * collected through getMessages, and the cleanup of adapters a parser leaves behind. LOG and
 * RECORDING_LOG are static and shared by both test classes, so a test that reads LOG clears it
 * first.
 */
package com.gs.jenerateit.modelaccess.emftext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.notify.impl.SingletonAdapterImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

import com.gs.gapp.language.gapp.resource.gapp.analysis.GappReferenceCache;

class EMFTextModelAccessTest {

	/** Every entry logged through the bound LogService, as "level message". */
	static final List<String> LOG = new ArrayList<>();

	/**
	 * Every overload ends in the two-argument one, so an entry keeps only level and message, e.g.
	 * level 1 with "broken" gives "1 broken"; the exception and service reference are dropped.
	 */
	static final LogService RECORDING_LOG = new LogService() {
		@Override
		public void log(int level, String message) {
			LOG.add(level + " " + message);
		}

		@Override
		public void log(int level, String message, Throwable exception) {
			log(level, message);
		}

		@Override
		public void log(ServiceReference sr, int level, String message) {
			log(level, message);
		}

		@Override
		public void log(ServiceReference sr, int level, String message, Throwable exception) {
			log(level, message);
		}
	};

	/**
	 * classifier is raw attribute text spliced into the single EClass element, so ecore("b",
	 * "name=\"X\"") gives package b holding class X.
	 */
	static String ecore(String name, String classifier) {
		return "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"" + name + "\"><eClassifiers xsi:type=\"ecore:EClass\" "
				+ classifier + "/></ecore:EPackage>";
	}

	/** A zip stream of the given entry names, each followed by its content. */
	static InputStream zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Names and contents come in pairs; an odd count makes the last name read past the
			// array end and throw ArrayIndexOutOfBoundsException. Entry names are free text, so a
			// name like "platform:/resource/p/bad.ecore" is allowed.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The bytes are taken only after try-with-resources has closed the ZipOutputStream, which
		// writes the central directory a zip reader needs.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/** An access handed out by a provider with the Ecore parser bound, as the host does it. */
	static EMFTextModelAccess access(Resource.Factory factory) {
		// startup is not called; binding the log service and one factory is enough for
		// getModelAccess to return an access.
		EMFTextModelAccessProvider provider = new EMFTextModelAccessProvider();
		provider.addLogService(RECORDING_LOG);
		// Only entries with the ecore extension find this factory, which is what makes "notes.txt"
		// fail in the tests below.
		provider.addFactory(factory, Map.of("extension", "ecore"));
		return (EMFTextModelAccess) provider.getModelAccess();
	}

	static List<String> messages(EMFTextModelAccess access) {
		List<String> messages = new ArrayList<>();
		// Each message becomes its Kind name, a space and its text, e.g. "ERROR Validation error
		// in ...".
		access.getMessages().forEach(message -> messages.add(message.getKey() + " " + message.getValue()));
		return messages;
	}

	@Test
	void contract() {
		EMFTextModelAccess access = access(new EcoreResourceFactoryImpl());
		assertFalse(access.isProgram());
		// open returns the access itself rather than a separate handle.
		assertSame(access, access.open());
		assertTrue(access.isOpen());
		access.close();
		assertFalse(access.isOpen());
	}

	@Test
	void loadsTheObjectsOfEveryEntryAndResolvesReferencesAcrossThem() throws Exception {
		// Entries end up under /in-memory-model/, so the eSuperTypes URI in a.ecore reaches class
		// X in b.ecore.
		Collection<?> elements = access(new EcoreResourceFactoryImpl()).loadElements(zip(
				"a.ecore", ecore("a", "name=\"A\" eSuperTypes=\"/in-memory-model/b.ecore#//X\""),
				"b.ecore", ecore("b", "name=\"X\"")), new ModelAccessOptions());

		// the packages and classes of both entries and the generic super type of A
		assertEquals(5, elements.size());
		// get throws NoSuchElementException, failing the test, if no class of that name was
		// loaded.
		EClass a = (EClass) elements.stream().filter(e -> e instanceof EClass && "A".equals(((EClass) e).getName())).findFirst().get();
		EClass x = (EClass) elements.stream().filter(e -> e instanceof EClass && "X".equals(((EClass) e).getName())).findFirst().get();
		assertSame(x, a.getESuperTypes().get(0));
	}

	@Test
	void failsOnNullInputAnEntryWithoutFactoryAndAnEntryThatDoesNotParse() throws Exception {
		EMFTextModelAccess access = access(new EcoreResourceFactoryImpl());
		// Null input is expected to fail with NullPointerException, not with a
		// ModelAccessException.
		assertThrows(NullPointerException.class, () -> access.loadElements(null, null));
		// A one-element array lets the anonymous stream below record that close was called.
		boolean[] closed = { false };
		InputStream input = new FilterInputStream(zip("b.ecore", ecore("b", "name=\"X\""), "notes.txt", "text")) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// b.ecore parses first, then notes.txt has no factory for its extension and the whole load
		// fails with that entry named.
		ModelAccessException noFactory = assertThrows(ModelAccessException.class, () -> access.loadElements(input, null));
		assertEquals("Can not create an ecore resource for entry 'notes.txt'", noFactory.getMessage());
		// The input stream is closed even though loading failed.
		assertTrue(closed[0]);
		// Truncated XML fails the load; the message names the entry and the parser's exception is
		// kept as the cause.
		ModelAccessException noParse = assertThrows(ModelAccessException.class,
				() -> access.loadElements(zip("broken.ecore", "<ecore:EPackage"), null));
		assertTrue(noParse.getMessage().contains("'broken.ecore'"));
		assertNotNull(noParse.getCause());
	}

	@Test
	void reportsValidationErrorsOutsidePlatformUrisAndLoadErrors() throws Exception {
		EMFTextModelAccess access = access(new EcoreResourceFactoryImpl());
		// "A B" and "C D" are both names that Ecore validation rejects, but only the first entry's
		// error is expected to be reported.
		access.loadElements(zip("bad.ecore", ecore("bad", "name=\"A B\""),
				"platform:/resource/p/bad.ecore", ecore("bad", "name=\"C D\"")), null);
		List<String> messages = messages(access);
		assertTrue(messages.contains("ERROR Validation error in /in-memory-model/bad.ecore: The name 'A B' is not well formed"));
		// The second entry's name is a platform URI and no message mentions it, so validation
		// problems there are not reported.
		assertTrue(messages.stream().noneMatch(m -> m.contains("platform:")));

		// A fresh access is taken so the next check sees only messages from its own load.
		access = access(new EcoreResourceFactoryImpl());
		// The super type points to an entry that is not in the archive; this is expected to add an
		// ERROR message for missing.ecore instead of throwing.
		access.loadElements(zip("a.ecore", ecore("a", "name=\"A\" eSuperTypes=\"/in-memory-model/missing.ecore#//X\"")), null);
		assertTrue(messages(access).stream().anyMatch(m -> m.startsWith("ERROR Error in /in-memory-model/missing.ecore in ")));
	}

	@Test
	void disposesAndDetachesTheAdaptersThatAParserLeaves() throws Exception {
		// The anonymous adapters don't override equals, so the set holds each cleaned object once
		// by identity; four entries mean each kind was cleaned.
		Set<Object> cleaned = new HashSet<>();
		List<Resource> resources = new ArrayList<>();
		// This factory's resources keep four kinds of attachment after loading, each recording
		// itself in cleaned when disposed or cleared: a ChangeRecorder and a SingletonAdapterImpl
		// on the root object, an ItemProviderAdapter on the resource and a GappReferenceCache on
		// its resource set.
		Resource.Factory leavesAdapters = uri -> new XMIResourceImpl(uri) {
			@Override
			public void doLoad(InputStream input, Map<?, ?> options) throws IOException {
				super.doLoad(input, options);
				resources.add(this);
				EObject root = getContents().get(0);
				// The ChangeRecorder constructor attaches the recorder to root as an adapter, so
				// no reference to it is kept here.
				new ChangeRecorder(root) {
					@Override
					public void dispose() {
						cleaned.add(this);
						super.dispose();
					}
				};
				root.eAdapters().add(new SingletonAdapterImpl() {
					@Override
					public void dispose() {
						cleaned.add(this);
						super.dispose();
					}
				});
				eAdapters().add(new ItemProviderAdapter(null) {
					@Override
					public void dispose() {
						cleaned.add(this);
						super.dispose();
					}
				});
				getResourceSet().eAdapters().add(new GappReferenceCache() {
					@Override
					public void clear() {
						cleaned.add(this);
						super.clear();
					}
				});
			}
		};

		access(leavesAdapters).loadElements(zip("b.ecore", ecore("b", "name=\"X\"")), null);

		// All four attachments were disposed or cleared by the load.
		assertEquals(4, cleaned.size());
		Resource resource = resources.get(0);
		// Besides being disposed, the adapters are detached from the resource and its resource
		// set, and the resource's contents are left empty.
		assertTrue(resource.eAdapters().isEmpty());
		assertTrue(resource.getResourceSet().eAdapters().isEmpty());
		assertTrue(resource.getContents().isEmpty());
	}
}
