package com.kth.baasio.entity.push;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push SDK's payload: the alert, and every other property as a JsonNode.
 */
public class BaasioPayload {
	private String alert;
	private final Map<String, JsonNode> properties = new HashMap<String, JsonNode>();

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public JsonNode getProperty(String name) {
		return properties.get(name);
	}

	@JsonAnySetter
	public void setProperty(String name, JsonNode value) {
		properties.put(name, value);
	}
}
