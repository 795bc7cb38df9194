// Stand-in for the maker's configuration library: a read-only view of an XML element.
package com.telnorio.t3series.framework.configuration;

import java.util.List;

import org.jdom2.Element;

public class Configuration {
	private final Element element;

	public Configuration(Element element) {
		this.element = element;
	}

	Element getElement() {
		return element;
	}

	public String getName() {
		return element.getName();
	}

	/** The last child of that name, so that later files win; an empty configuration where there is none. */
	public Configuration getChild(String name) {
		List<Element> children = element.getChildren(name);
		return new Configuration(children.isEmpty() ? new Element(name) : children.get(children.size() - 1));
	}

	public Configuration[] getChildren(String name) {
		return wrap(element.getChildren(name));
	}

	public Configuration[] getChildren() {
		return wrap(element.getChildren());
	}

	private static Configuration[] wrap(List<Element> elements) {
		return elements.stream().map(Configuration::new).toArray(Configuration[]::new);
	}

	public String getValue(String defaultValue) {
		String value = element.getTextTrim();
		return value.isEmpty() ? defaultValue : value;
	}

	public int getValueAsInteger(int defaultValue) {
		try {
			return Integer.parseInt(getValue(""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public double getValueAsDouble(double defaultValue) {
		try {
			return Double.parseDouble(getValue(""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getAttribute(String name) {
		return element.getAttributeValue(name);
	}

	public String getAttribute(String name, String defaultValue) {
		return element.getAttributeValue(name, defaultValue);
	}
}
