package org.jenerateit.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

import com.gs.jenerateit.modelaccess.emftext.EMFTextModelAccessProvider;

/**
 * Plays the generator framework that hosts the plug-in: binds a console LogService and EMF's
 * Ecore/XMI parsers to the provider, as the OSGi runtime would, and loads the zip named on the
 * command line.
 */
public class ModelAccessHost {

	public static void main(String[] args) throws Exception {
		EMFTextModelAccessProvider provider = new EMFTextModelAccessProvider();
		provider.addLogService(new ConsoleLogService());
		// startup and shutdown get null here, while an OSGi runtime hands a component's activate
		// and deactivate methods a ComponentContext.
		provider.startup(null);
		provider.addFactory(new EcoreResourceFactoryImpl(), Map.of("extension", "ecore"));
		provider.addFactory(new XMIResourceFactoryImpl(), Map.of("extension", "xmi"));

		MessageProviderModelAccess modelAccess = (MessageProviderModelAccess) provider.getModelAccess();
		modelAccess.open();
		Collection<?> elements;
		try (InputStream input = new FileInputStream(args[0])) {
			elements = modelAccess.loadElements(input, null);
		} catch (ModelAccessException ex) {
			System.out.println(ex.getMessage() + (ex.getCause() == null ? "" : " caused by " + ex.getCause()));
			System.exit(1);
			return;
		}
		elements.forEach(System.out::println);
		modelAccess.getMessages().forEach(message -> System.out.println(message.getKey() + ": " + message.getValue()));
		modelAccess.close();
		provider.shutdown(null);
	}

	private static class ConsoleLogService implements LogService {

		private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

		@Override
		public void log(int level, String message) {
			System.out.println("[" + LEVELS[level] + "] " + message);
		}

		@Override
		public void log(int level, String message, Throwable exception) {
			log(level, message + ": " + exception);
		}

		@Override
		public void log(ServiceReference sr, int level, String message) {
			log(level, message);
		}

		@Override
		public void log(ServiceReference sr, int level, String message, Throwable exception) {
			log(level, message, exception);
		}
	}
}
