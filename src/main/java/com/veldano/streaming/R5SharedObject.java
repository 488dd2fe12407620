/*
 * Mirrors a named remote shared object as a JSON map and exchanges JSON messages about it through
 * an R5Connection. Each instance joins a static registry that the static so_cb handler searches by
 * name. so_cb connects once the remote object is acquired, loads the initial data, applies remote
 * attribute updates and forwards messages to the client by reflection. Local changes are sent at
 * once or queued for a thread whose rate setFPS sets.
 */
package com.veldano.streaming;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R5SharedObject {

	/**
	 * Newest entries sit at index 0, so so_cb finds the most recently created object when names
	 * repeat.
	 */
	private static ArrayList<R5SharedObject> openObjects;

	protected JSONObject data;

	private String name;
	private R5Connection connection;
	/**
	 * Zero or less means changes are sent immediately; a positive value is the pause between
	 * queued sends, such as 50 ms for 20 fps.
	 */
	private double updateIntervalMs;
	private Thread updateThread;

	/**
	 * Keys awaiting a send, without duplicates, guarded by this object's monitor.
	 */
	private ArrayList<String> pendingProperties;

	public Object client;

	public R5SharedObject(String name, R5Connection connection) {
		this.name = name;
		this.connection = connection;

		this.updateIntervalMs = -1;

		if (openObjects == null) {
			openObjects = new ArrayList<R5SharedObject>();
		}
		openObjects.add(0, this);

		pendingProperties = new ArrayList<String>();

		if (connection.isConnectionActive()) {
			connection.connectToSharedObject(name);
		} else {
			Log.d("SharedObject","Connection is not currently active");
		}
	}

	/* Private Methods */

	private synchronized void sendNextDirtyProperty() {
		if (pendingProperties.size() > 0) {
			String key = pendingProperties.remove(0);

			try {
				this.sendPropertyUpdate(key, data.get(key));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected static void so_cb(String name, String args) {
		JSONObject returnedObject;
		String objectName;
		try {
			// Expects {"data":{"name":...}}; a parse failure or missing name drops the callback.
			returnedObject = new JSONObject(args).getJSONObject("data");
			objectName = returnedObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		/* Find the open shared object with this name */
		R5SharedObject selectedObject = null;
		for (R5SharedObject searchingForObject : openObjects) {
			if (searchingForObject.getName().equals(objectName)) {
				selectedObject = searchingForObject;
				break;
			}
		}

		if (selectedObject == null || selectedObject.client == null) {
			System.out.println("No client to handle object calls");

			return;
		}
		/* Process different callbacks of the shared object */

		try {
			/* Connect automatically once the remote object was acquired */
			if (name.equals("sharedObjectGetRemote")) {

				// Any of three substrings matches, ignoring case; other messages leave the object
				// unconnected.
				if (returnedObject.getString("message").toLowerCase().contains("success") || returnedObject.getString("message").toLowerCase().contains("aquired")
						|| returnedObject.getString("message").toLowerCase().contains("acquired")) {

					selectedObject.sendToConnection("{\"sharedObjectConnect\":{\"name\":\"" + selectedObject.getName() + "\"}}");
					
				}
			} else if (name.equals("onSharedObjectConnect")) {
				// A missing or non-object value becomes an empty map, so later lookups have a
				// target.
				selectedObject.data = returnedObject.optJSONObject("value");
				
				if (selectedObject.data == null) {
					selectedObject.data = new JSONObject();
				}

				selectedObject.invokeClientMethod("onSharedObjectConnect", selectedObject.data);

			} else if (name.equals("onSharedObject")) {
				JSONArray events = returnedObject.getJSONArray("events");
				for (int i = 0; i < events.length(); i++) {
					try {
						JSONObject event = events.getJSONObject(i);
						int eventSubType = event.getInt("subtype");

						switch (eventSubType) {
						case 4: {
							/* attribute update */
							String key = event.getString("attribute");
							Object value = event.get("value");

							// Only a changed value is applied, and the key then leaves the queue
							// because data already holds the incoming value.
							if (!value.equals(selectedObject.getData().opt(key))) {
								selectedObject.updateProperty(key, value);
								synchronized (selectedObject) {
									if (selectedObject.pendingProperties.contains(key)) {
										selectedObject.pendingProperties.remove(key);
									}
								}

								{
									JSONObject propertyRequest = new JSONObject();
									propertyRequest.put(key, value);
									selectedObject.invokeClientMethod("onUpdateProperty", propertyRequest);
								}

							}
						}
							break;
						// Calls the client method named in the event with the first element of its
						// value array; an empty or missing array throws.
						case 6: {
							/* message sent to the object */
							selectedObject.invokeClientMethod(event.getString("method"), event.getJSONArray("value").getJSONObject(0));
						}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						// One event that fails to parse or apply costs only itself, not the rest of the batch.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Needs a public client method with exactly one JSONObject parameter; a null client does
	 * nothing and failures are printed.
	 */
	private void invokeClientMethod(String method, JSONObject params) {

		if (this.client != null) {
			try {
				Method m = client.getClass().getMethod(method, JSONObject.class);
				m.invoke(client, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Produces {"sharedObjectSetProperty":{"name":...,"key":...,"value":...}}.
	 */
	private void sendPropertyUpdate(String key, Object value) {
		JSONObject update = new JSONObject();
		try {

			update.put("name", this.name);
			update.put("key", key);
			update.put("value", value);

			JSONObject obj = new JSONObject("{\"sharedObjectSetProperty\":" + update.toString() + "}");

			this.sendToConnection(obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void sendToConnection(String message) {
		this.connection.sharedObjectSend(message);
	}

	/* Getters / Setters */

	public String getName() {
		return this.name;
	}

	public JSONObject getData() {
		return this.data;
	}

	/**
	 * Zero or less stops the thread and, if one existed, flushes the queue on the calling thread
	 * while holding the monitor. A positive rate replaces any running thread; 30 fps gives 33.33
	 * ms, which the sleep truncates to 33.
	 */
	public synchronized void setFPS(int fps) {
		if (fps <= 0) {
			this.updateIntervalMs = -1;

			if (this.updateThread != null) {
				this.updateThread.interrupt();
				this.updateThread = null;

				while (pendingProperties.size() > 0) {
					this.sendNextDirtyProperty();
				}
			}

		} else {
			// Send await loop to send
			this.updateIntervalMs = 1000.0 / (double) fps;

			if (this.updateThread != null) {
				this.updateThread.interrupt();
			}

			this.updateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// An interrupt ends the loop whether it arrives during the sleep or between
					// iterations.
					while (!(Thread.interrupted())) {
						R5SharedObject.this.sendNextDirtyProperty();
						try {
							Thread.sleep((long) R5SharedObject.this.updateIntervalMs);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			});

			this.updateThread.start();
		}
	}

	/**
	 * updateProperty adds the key first, so setDirty's presence check passes.
	 */
	public void setProperty(String key, Object value) {
		this.updateProperty(key, value);
		this.setDirty(key);
	}

	public synchronized void setDirty(String key) {

		if (!this.data.has(key)) {
			System.out.println("Object does not have key: " + key + "; cannot set invalid key dirty.");
			return;
		}

		if (this.updateIntervalMs <= 0) {
			try {
				this.sendPropertyUpdate(key, data.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (!pendingProperties.contains(key)) {
				pendingProperties.add(key);
			}

		}
	}

	/**
	 * Wraps params in a one-element array, giving
	 * {"sharedObjectSend":{"name":...,"call":...,"params":[{...}]}}; incoming messages are read
	 * from that first element.
	 */
	public void send(String call, JSONObject params) {
		JSONObject update = new JSONObject();
		try {

			update.put("name", this.name);
			update.put("call", call);
			update.put("params", new JSONArray("[" + params.toString() + "]"));

			JSONObject obj = new JSONObject("{\"sharedObjectSend\":" + update.toString() + "}");

			this.sendToConnection(obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Interrupts the update thread without draining the queue, so queued keys are not sent. The
	 * object then leaves the registry, so callbacks no longer reach it.
	 */
	public void close() {
		if (this.updateThread != null) {
			this.updateThread.interrupt();
		}

		this.sendToConnection("{\"sharedObjectClose\":{\"name\":\"" + this.name + "\"}}");
		
		openObjects.remove(this);
	}

	/* Package Specific */

	protected void updateProperty(String key, Object value) {
		try {
			if (data == null) {
				data = new JSONObject();
			}

			data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries an exact name with a JSONObject parameter, then scans public methods ignoring case, so
	 * "onupdateproperty" finds onUpdateProperty; returns null when nothing fits.
	 */
	protected Method selectorForMethod(String method) {

		Class selectedClass = client.getClass();

		try {
			return selectedClass.getMethod(method, JSONObject.class);
		} catch (Exception e) {

			Method[] methods = selectedClass.getMethods();

			for (Method m : methods) {
				Class[] methodParamTypes = m.getParameterTypes();
				String methodName = m.getName();

				if (methodName.equalsIgnoreCase(method)) {
					if (methodParamTypes.length == 1 && methodParamTypes[0] == JSONObject.class) {
						return m;
					}
				}

			}
			return null;
		}

	}

}
