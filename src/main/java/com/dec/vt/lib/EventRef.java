package com.dec.vt.lib;

/**
 * A pattern for events: event name pattern, thread and object patterns.
 */
public class EventRef {
	String m_eventName;
	ObjectRef m_thread;
	ObjectRef m_object;

	/**
	 * Any part may be null; Filters takes a null name pattern or a null ObjectRef as matching
	 * everything.
	 */
	public EventRef(String eventNamePattern, ObjectRef thread, ObjectRef object) {
		m_eventName = eventNamePattern;
		m_thread = thread;
		m_object = object;
	}
}
