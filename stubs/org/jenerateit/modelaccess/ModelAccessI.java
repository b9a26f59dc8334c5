package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.Collection;

/**
 * Stand-in for the generator framework's model access contract: only the members that the
 * EMFText model access uses.
 */
public interface ModelAccessI {

	String getName();

	String getDescription();

	void init(ModelAccessOptions options);

	Object open();

	boolean isOpen();

	void close();

	boolean isProgram();

	void selectElements(Collection<?> elements);

	Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;
}
