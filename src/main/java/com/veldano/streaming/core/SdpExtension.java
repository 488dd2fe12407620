package com.veldano.streaming.core;

/**
 * Exists only as a marker. The constructor argument is discarded.
 */
public class SdpExtension {

	// the value is not kept
	public SdpExtension(String val){
	}

}
