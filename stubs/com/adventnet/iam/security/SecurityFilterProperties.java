/*
 * Stand-in for the security framework's loaded configuration (com.adventnet.iam.security), an
 * outside framework that no registry serves. Reads the URL rules file with the JDK's DOM parser:
 *
 * <security-rules>
 *   <url path="/api/v3/requests(/\d+)?" methods="GET,POST" authentication="true" roles="A,B" dynamic-roles="false">
 *     <json-param name="input_data"/>
 *     <file field="attachment" extensions="png,jpg" max-size-kb="1024"/>
 *     <throttles name="api" key="url.path+url.dynamic_key">
 *       <throttle window="1m" max-requests="15" block="5m"/>
 *     </throttles>
 *   </url>
 * </security-rules>
 *
 * Only "path" is required; the first <url> that matches wins. <content-type name="csv"
 * types="text/csv,text/plain"/> names the content types that an upload rule's allowed content
 * type stands for.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

	private static volatile SecurityFilterProperties loaded;

	private final List<URLRule> urlRules = new ArrayList<>();
	private final Map<String, List<String>> contentTypes = new HashMap<>();

	SecurityFilterProperties(File rulesFile) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Element root = factory.newDocumentBuilder().parse(rulesFile).getDocumentElement();
		for (Element url : children(root, "url")) {
			urlRules.add(toURLRule(url));
		}
		for (Element contentType : children(root, "content-type")) {
			contentTypes.put(contentType.getAttribute("name"), Arrays.asList(contentType.getAttribute("types").split(",")));
		}
		loaded = this;
	}

	/** The configuration the security filter of this program loaded last, or null. */
	public static SecurityFilterProperties getInstance() {
		return loaded;
	}

	/** The content types of the name, or null when none is configured. */
	List<String> getContentTypes(String name) {
		return contentTypes.get(name);
	}

	/** The first rule whose path matches the URI, whatever the method; null when none. */
	public URLRule getURLRule(String uri) {
		for (URLRule rule : urlRules) {
			if (rule.matchesPath(uri)) {
				return rule;
			}
		}
		return null;
	}

	/** The first rule whose path and methods match; null when none. */
	URLRule getURLRule(String uri, String method) {
		for (URLRule rule : urlRules) {
			if (rule.matchesPath(uri) && rule.matchesMethod(method)) {
				return rule;
			}
		}
		return null;
	}

	private static URLRule toURLRule(Element url) {
		Map<String, String> attributes = new LinkedHashMap<>();
		NamedNodeMap nodes = url.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) {
			attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		}
		if (attributes.get("path") == null) {
			throw new IllegalArgumentException("A <url> rule without a path");
		}
		List<String> jsonParams = new ArrayList<>();
		for (Element param : children(url, "json-param")) {
			jsonParams.add(param.getAttribute("name"));
		}
		List<UploadFileRule> fileRules = new ArrayList<>();
		for (Element file : children(url, "file")) {
			String field = file.hasAttribute("field") ? file.getAttribute("field") : null;
			String[] extensions = file.hasAttribute("extensions") ? file.getAttribute("extensions").split(",") : null;
			long maxSizeInKB = file.hasAttribute("max-size-kb") ? Long.parseLong(file.getAttribute("max-size-kb")) : 0;
			fileRules.add(new UploadFileRule(field, null, maxSizeInKB, extensions, null, null));
		}
		List<ThrottlesRule> throttlesList = new ArrayList<>();
		for (Element t : children(url, "throttles")) {
			ThrottlesRule throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER, t.getAttribute("key"), t.getAttribute("name"), true);
			for (Element throttle : children(t, "throttle")) {
				throttles.addThrottle(new RollingWindowThrottleRule(throttle.getAttribute("window"), Integer.parseInt(throttle.getAttribute("max-requests")), throttle.getAttribute("block")));
			}
			throttlesList.add(throttles);
		}
		return new URLRule(attributes, jsonParams, fileRules, throttlesList);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
