// Stand-in for the maker's configuration library: reads XML files and merges configurations.
package com.telnorio.t3series.framework.configuration;

import com.telnorio.t3series.framework.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ConfigurationBuilder {

	/** Merges the given configurations (nulls skipped): their children in order, so that later ones win. */
	public Configuration build(Configuration... configurations) {
		Element root = new Element("configuration");
		for (Configuration configuration : configurations) {
			if (configuration != null) {
				for (Element child : configuration.getElement().getChildren()) {
					root.addContent(child.clone());
				}
			}
		}
		return new Configuration(root);
	}

	public Configuration build(String file) throws JDOMException, IOException, ConfigurationException {
		return new Configuration(new SAXBuilder().build(new File(file)).detachRootElement());
	}

	public Configuration buildXml(String xml) throws ConfigurationException {
		try {
			return new Configuration(new SAXBuilder().build(new StringReader(xml)).detachRootElement());
		} catch (JDOMException | IOException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/** Every XML file of the folder, in name order, merged. */
	public Configuration buildDir(String dir) throws JDOMException, IOException, ConfigurationException {
		File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".xml"));
		if (files == null) {
			throw new ConfigurationException("no folder " + dir);
		}
		Arrays.sort(files);
		Configuration[] configurations = new Configuration[files.length];
		for (int i = 0; i < files.length; i++) {
			configurations[i] = build(files[i].getPath());
		}
		return build(configurations);
	}
}
