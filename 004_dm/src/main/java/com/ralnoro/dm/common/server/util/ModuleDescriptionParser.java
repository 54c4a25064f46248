package com.ralnoro.dm.common.server.util;

import com.ralnoro.dm.services.session.spi.model.DMThirdPartyLink;
import com.ralnoro.dm.services.session.spi.model.ModuleDescription;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the console module descriptions from a modules.xml file of this form:
 * 
 * <pre>
 * &lt;modules&gt;
 *     &lt;module name="..." displayName="..." source="..." isFixedTab="true" context="..." URL="..."
 *             rssURL="..." webStudioURL="..." applicationSystemPath="..." applicationID="..."&gt;
 *         &lt;thirdPartyLink label="..." url="..."/&gt;
 *         &lt;property name="..." value="..."/&gt;
 *     &lt;/module&gt;
 * &lt;/modules&gt;
 * </pre>
 * 
 * Each attribute of a module sets the {@link ModuleDescription} field of the same name; an
 * attribute that names no text or flag field is an error. Every attribute and child is optional.
 */
public final class ModuleDescriptionParser
{
	private ModuleDescriptionParser()
	{
	}

	/**
	 * Parses a modules.xml stream.
	 * 
	 * @param is the stream of the file, or null if there is no such file
	 * @return the module descriptions in the order of the file, or null if the stream is null
	 * @throws Exception if the file cannot be read or holds an unknown attribute
	 */
	public static ModuleDescription[] Parse(InputStream is) throws Exception
	{
		if (is == null)
			return null;
		NodeList moduleNodes;
		try
		{
			// Finds module elements at any depth, in document order.
			moduleNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("module");
		}
		finally
		{
			// The stream is closed here, even when parsing fails.
			is.close();
		}
		ModuleDescription[] modules = new ModuleDescription[moduleNodes.getLength()];
		for (int i = 0; i < modules.length; i++)
		{
			Element moduleElement = (Element) moduleNodes.item(i);
			ModuleDescription md = new ModuleDescription();
			NamedNodeMap attributes = moduleElement.getAttributes();
			for (int a = 0; a < attributes.getLength(); a++)
			{
				Node attribute = attributes.item(a);
				// Only public fields are found; an attribute naming none throws
				// NoSuchFieldException.
				Field field = ModuleDescription.class.getField(attribute.getNodeName());
				// Only "true", in any case, gives true; any other text gives false.
				if (field.getType() == boolean.class)
					field.setBoolean(md, Boolean.parseBoolean(attribute.getNodeValue()));
				else if (field.getType() == String.class)
					field.set(md, attribute.getNodeValue());
				else
					throw new IllegalArgumentException("modules.xml: attribute " + attribute.getNodeName() + " cannot be set");
			}
			// Links and properties are always set, empty when the module has no such children.
			md.thirdPartyLinks = new ArrayList<DMThirdPartyLink>();
			// Searches all descendants, not only direct children.
			NodeList links = moduleElement.getElementsByTagName("thirdPartyLink");
			for (int l = 0; l < links.getLength(); l++)
			{
				Element link = (Element) links.item(l);
				// A missing label or url comes back as an empty string, not null.
				md.thirdPartyLinks.add(new DMThirdPartyLink(link.getAttribute("label"), link.getAttribute("url")));
			}
			md.applicationConfigurationProperties = new HashMap<String, Object>();
			NodeList properties = moduleElement.getElementsByTagName("property");
			for (int p = 0; p < properties.getLength(); p++)
			{
				Element property = (Element) properties.item(p);
				// With a repeated name the last value wins.
				md.applicationConfigurationProperties.put(property.getAttribute("name"), property.getAttribute("value"));
			}
			modules[i] = md;
		}
		return modules;
	}
}
