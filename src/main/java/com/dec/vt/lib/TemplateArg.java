package com.dec.vt.lib;

/**
 * Descriptor of one template argument; m_type is the Value type it takes.
 */
public class TemplateArg {
	public String m_name;
	public String m_description;
	public int m_type;

	/**
	 * Fields are stored as given; type is not checked.
	 */
	public TemplateArg(String name, String description, int type) {
		m_name = name;
		m_description = description;
		m_type = type;
	}
}
