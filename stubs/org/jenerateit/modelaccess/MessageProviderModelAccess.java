package org.jenerateit.modelaccess;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the generator framework's model access base class that collects the messages a
 * load reports; the host reads them through getMessages.
 */
public abstract class MessageProviderModelAccess implements ModelAccessI {

	public enum Kind { INFO, ERROR }

	private final List<Map.Entry<Kind, String>> messages = new ArrayList<>();

	@Override
	public abstract String getName();

	@Override
	public abstract String getDescription();

	protected void addError(String message) {
		messages.add(new SimpleImmutableEntry<>(Kind.ERROR, message));
	}

	protected void addInfo(String message) {
		messages.add(new SimpleImmutableEntry<>(Kind.INFO, message));
	}

	public List<Map.Entry<Kind, String>> getMessages() {
		return Collections.unmodifiableList(messages);
	}
}
