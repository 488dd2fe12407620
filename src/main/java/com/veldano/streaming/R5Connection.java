/*
 * Drives a native streaming connection. Java methods pass configuration, remote calls and
 * shared-object messages to native methods, and native code reports back through
 * onConnectionEvent, onConfigurationStatus, onRPCCallback, onSdkLicenseVerificationConnection and
 * so_cb. For SRTP, an RSA key is generated and handed to native code before connecting. A
 * data-only stream can run without an R5Stream; while it runs, dataStreamActive sends calls
 * through this connection and keeps a metadata heartbeat thread alive.
 */
package com.veldano.streaming;

import android.util.Base64;
import android.util.Log;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5ConnectionListener;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.event.R5SharedObjectCallContainer;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * The R5Connection class is responsible for establishing the connection to the Red5 server through native calls.
 * 
 */
public class R5Connection {

	protected long nativeHandle;

	public R5Stream stream;
	protected R5ConnectionListener listener;
	protected R5Configuration configuration;
	/**
	 * Receives RPC callbacks by reflection in onRPCCallback; its target methods must take a single
	 * HashMap.
	 */
	public Object client;
	
	/**
	 * Shared by every connection and holds the last result of setSRTPKey; once it is 1, later
	 * generateSrtpKey calls return at once.
	 */
	private static int srtpKeyState = 0;
	
	/* Determines if we have a active data only stream */
	protected boolean dataStreamActive;

	static {
		System.loadLibrary("red5streaming");
	}

	public R5Connection(R5Configuration config) {
		if(config.getProtocol() == R5StreamProtocol.SRTP){
			this.generateSrtpKey();
		}
		this.configuration = config;
	}

	/**
	 * Builds a 1024-bit RSA key and packs it as "[modulus,publicExponent,privateExponent]", each
	 * part Base64 without line breaks, for setSRTPKey. Any exception is swallowed and leaves
	 * srtpKeyState unchanged, so the next SRTP connect tries again.
	 */
	private void generateSrtpKey(){
		/* Skip if the native layer already accepted a key */
		if(srtpKeyState == 1){
			return;
		}
		
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(65537)));
			KeyPair keyPair = kpg.generateKeyPair();
			
			RSAPublicKey rsaPublicKey = (RSAPublicKey)keyPair.getPublic(); 
			
			StringBuilder packedKeyBuilder = new StringBuilder();
			packedKeyBuilder.append("[");
			
			
			byte[] pubKeyMod = rsaPublicKey.getModulus().toByteArray();
			packedKeyBuilder.append(Base64.encodeToString(pubKeyMod,Base64.NO_WRAP));
			
			byte[] pubKeyExp = rsaPublicKey.getPublicExponent().toByteArray();
			packedKeyBuilder.append("," + Base64.encodeToString(pubKeyExp,Base64.NO_WRAP));
			
			// A 128-byte private exponent gets a leading zero byte.
			byte[] pvtKeyExp = (((RSAPrivateKey)keyPair.getPrivate())).getPrivateExponent().toByteArray();
			// BigInteger.toByteArray gives the shortest two's-complement form, so an exponent with
			// its top bit set is already 129 bytes including a sign byte. A 128-byte one is padded
			// to match, and shorter results such as 127 bytes pass through unchanged.
			if(pvtKeyExp.length == 128){
				byte[] safeCopy = new byte[129];
				System.arraycopy(pvtKeyExp, 0, safeCopy, 1, 128);
				pvtKeyExp = safeCopy;
				
				safeCopy = null;
			}
			
			packedKeyBuilder.append("," + Base64.encodeToString(pvtKeyExp,Base64.NO_WRAP));
			packedKeyBuilder.append("]");
			
			srtpKeyState = this.setSRTPKey(packedKeyBuilder.toString());
			
		} catch (Exception e) {
			
		}
	}
	
	

	/**
	 * Native entry for shared-object callbacks; all routing happens in R5SharedObject's static
	 * handler.
	 */
	protected static void so_cb(String name, String args) {
		R5SharedObject.so_cb(name, args);
	}

	private native void validateDataSdkLicense(String bundleIdentifier, String licenseKey);
	private native int setSRTPKey(String key);
	
	
	public R5Configuration getConfiguration() {
		return this.configuration;
	}

	/**
	 * Stores the new configuration first, and the context name fills both the context and the name
	 * arguments.
	 */
	public void connect(R5Configuration config) {
		this.configuration = config;
		if(config.getProtocol() == R5StreamProtocol.SRTP){
			this.generateSrtpKey();
		}
		connect(config.getProtocol().getProtocolValue(), config.getHost(), config.getPort(), config.getContextName(), config.getContextName());
	}
	
	/**
	 * Uses the attached stream as the native scope normally, or this connection while a data-only
	 * stream is active.
	 */
	public void call(R5RemoteCallContainer call){
		call(!dataStreamActive ? stream : this, call);
	}
	protected native void call(Object scopeObject, R5RemoteCallContainer call);

	public native void disconnect();
	
	protected native void sharedObjectSend(Object scopeObject, R5RemoteCallContainer call);
	

	/**
	 * Uses the payload's first JSON key as the call identifier; connectToSharedObject("room")
	 * sends {"sharedObjectGetRemote":{"name":"room"}} under sharedObjectGetRemote. A payload that
	 * fails to parse is printed and not sent.
	 */
	public void sharedObjectSend(String payload) {
		try {

			JSONObject call = new JSONObject(payload);
			String keyIdentifier = call.names().getString(0);

			sharedObjectSend(stream != null ? stream : this, new R5SharedObjectCallContainer(keyIdentifier, payload));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connectToSharedObject(String name) {
		String payload = "{\"sharedObjectGetRemote\":{\"name\":\"" + name + "\"}}";

		this.sharedObjectSend(payload);
	}
	
	protected native void switchStreamSend(R5Stream stream, String streamPath);
	/**
	 * Returns silently unless the stream is subscribing with its network ready; app "live" and
	 * stream "cam1" become "live/cam1".
	 */
	public void switchStream(String app, String streamName){
		if(stream == null || stream.getStreamMode() != R5Stream.StreamMode.Susbscribe || !stream.getNetworkIsReady()){
			return;
		}
		
		String switchPath = app + "/" + streamName;
		try{
			Log.d("R5Connection", "switchStream( "+switchPath+" )");
			switchStreamSend(stream,switchPath);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}

	public void addListener(R5ConnectionListener listener) {
		this.listener = listener;
	}

	public void removeListener() {
		this.listener = null;
	}

	/**
	 * An attached stream's network state takes precedence over the data-only flag.
	 */
	public boolean isConnectionActive(){
		if(stream != null){
			return stream.getNetworkIsReady();
		}
		
		return this.dataStreamActive;
	}

	/* Native callbacks */

	protected native void connect(int protocol, String host, int port, String context, String name);

	protected void onConnectionEvent(int code) {
		if (listener != null) {

			listener.onConnectionEvent(R5ConnectionEvent.getEventFromCode(code));
		}
	}

	/**
	 * Unknown codes fall back to the event for code 4, so the listener always gets an event.
	 * DISCONNECTED or CLOSE clears dataStreamActive, which ends the heartbeat loop.
	 */
	protected void onConfigurationStatus(int code, String text) {
		
		
		R5ConnectionEvent setupEvent = R5ConnectionEvent.getEventFromCode(code);
		if(setupEvent == null){
			setupEvent = R5ConnectionEvent.getEventFromCode(4);
			Log.d("R5Connection","Connection event not parsing? Assuming close from event code of "+code);
		}
		
		
		if(setupEvent == R5ConnectionEvent.CONNECTED){
			
			/* Keep sending metadata while the data only stream is active. */
			

				Thread onRun = new Thread(new Runnable(){
					@Override
					public void run(){
						HashMap metaData = new HashMap();
						metaData.put("streamingMode", "Empty");

						// The flag is checked before each send, so if it is already false the
						// thread exits at once; otherwise onMetaData goes out about every 2000 ms.
						while(dataStreamActive){
							/* Send this every two seconds so we maintain with the stream. */
							R5RemoteCallContainer dataStreamInfo = new R5RemoteCallContainer("onMetaData",metaData);
							call(dataStreamInfo);
							
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
							}
						}
					}
				});
				onRun.start();
			
		}else{
			if(setupEvent == R5ConnectionEvent.DISCONNECTED || setupEvent == R5ConnectionEvent.CLOSE){
				this.dataStreamActive = false;
			}
		}
		
		
		setupEvent.message = text;
		
		if (listener != null) {
			listener.onConnectionEvent(setupEvent);
		}
	}

	/**
	 * Turns "a=1;b=2" into {a=1, b=2} with trimmed keys and values; "x=y=z" keeps only x=y. A
	 * missing method, a null client or an invocation error ends in the catch, which logs it.
	 */
	protected void onRPCCallback(String methodIdentifier, String parameters) {
		Log.d("R5Connection", "Received callback from JNI - " + methodIdentifier + " "
				+ parameters);

		HashMap<String, String> objectMap = new HashMap<String, String>();
		String[] paramList = parameters.split(";");
		for (String s : paramList) {
			String[] pair = s.split("=");
			// An empty parameter string, or an item without '=', holds no pair.
			if (pair.length < 2) {
				continue;
			}
			objectMap.put(pair[0].trim(), pair[1].trim());
		}

		Class[] paramS = new Class[1];
		paramS[0] = objectMap.getClass();

		
		Object[] passing = new Object[1];
		passing[0] = objectMap;
		
		try {
			Method meth = client.getClass().getMethod(methodIdentifier, paramS);
			
			if (meth != null) {
				meth.invoke(client, passing);
			} else {
				Log.d("R5Connection", "Unable to find method with name " + methodIdentifier + " with 1 string param on client");
			}
		} catch (Exception e) {
			Log.d("R5Connection", "Failed to call " + methodIdentifier + " with error: " + e.getLocalizedMessage());
			return;
		}
	}
	
	/**
	 * The flag is set before the thread starts, so isConnectionActive turns true at once and a
	 * repeat call is refused. Native startup runs in the background. The license check is
	 * requested on the caller's thread, and its outcome arrives in
	 * onSdkLicenseVerificationConnection.
	 */
	public void startDataOnlyStream(){
		
		if(!this.isConnectionActive()){
			this.dataStreamActive = true;
			new Thread(new Runnable() {
		         public void run() {
		        	R5Connection.this.configuration.tryConvertURL();
		    		
		    		R5Connection.this.startDataStream(new R5Stream.StreamConfiguration(R5Connection.this.configuration));
		         }
		    }).start();
			
			this.validateDataSdkLicense(configuration.getBundleID(),configuration.getLicenseKey());
			return;
		}
		Log.d("R5Connection", "Could not start data only stream, a stream is already active on this connection");
	}


	public void stopDataOnlyStream(){

		if(this.dataStreamActive){
			this.stopDataStream();
			this.dataStreamActive = false;
		}
	}
	
	private native void startDataStream(R5Stream.StreamConfiguration configuration);
	private native void stopDataStream();
	protected native void startStream(R5Stream.StreamConfiguration configuration);
	
	/**
	 * Only 1 counts as valid; any other value reports the error and stops the data-only stream.
	 */
	protected void onSdkLicenseVerificationConnection(int licenseValid){
		if(licenseValid == 1){
			this.onConfigurationStatus(R5ConnectionEvent.LICENSE_VALID.value(), "Valid License");
		}else{
			this.onConfigurationStatus(R5ConnectionEvent.LICENSE_ERROR.value(), "Invalid License");
			this.stopDataOnlyStream();
		}
	}

}
