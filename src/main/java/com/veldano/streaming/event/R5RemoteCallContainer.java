package com.veldano.streaming.event;

import java.util.Map;

/**
 * Simple container for invoking methods on the remote server.
 */
public class R5RemoteCallContainer {

	private Map<Object, Object> parameters = null;
	private String method = null;
	/**
	 * This defaults to "void" rather than null, so hasReturnMethod is true unless null is set
	 * explicitly.
	 */
	private String returnMethod = "void";
	public long timeUS;

	/**
	 * Uses the default return method "void".
	 */
	public R5RemoteCallContainer(String method, Map<Object, Object> parameters) {
		this.method = method;
		this.parameters = parameters;
	}

	public R5RemoteCallContainer(String method, String returnMethod, Map<Object, Object> parameters) {
		this.method = method;
		this.returnMethod = returnMethod;
		this.parameters = parameters;
	}

	public Map<Object, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<Object, Object> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Return the name of the remote method.
	 *
	 * @return the method name, or "null" if none is set
	 */
	public String getMethod() {
		// String.valueOf turns a null method into the text "null" instead of returning null.
		return String.valueOf(method);
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Return the name of the method receiving the result.
	 *
	 * @return the return method name, or "null" if none is set
	 */
	public String getReturnMethod() {
		return String.valueOf(returnMethod);
	}

	public void setReturnMethod(String returnMethod) {
		this.returnMethod = returnMethod;
	}

	public boolean hasReturnMethod() {
		return returnMethod != null;
	}

	public boolean hasParameters() {
		return parameters != null;
	}

	/**
	 * This produces "key=value;" for each entry in the map's iteration order, for example {a=1}
	 * becomes "a=1;". It returns null when there is no map and "" when the map is empty.
	 */
	public String serializeParameters() {
		if (parameters == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (Map.Entry<Object, Object> e : parameters.entrySet()) {
			buf.append(e.getKey());
			buf.append("=");
			buf.append(e.getValue());
			buf.append(";");
		}

		return buf.toString();
	}

}
