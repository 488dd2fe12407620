package com.veldano.streaming.event;

/**
 * Enumeration of connection level events.
 */
public enum R5ConnectionEvent {
	/**
	 * Signifies the Red5 Pro client has connected to server.
	 */
	CONNECTED(0),
	/**
	 * Signifies the Red5 Pro client has disconnected from server.
	 */
	DISCONNECTED(1),
	/**
	 * Socket communication or connect handshake error.
	 */
	ERROR(2),
	/**
	 * Signifies an unexpected timeout against a remote service.
	 */
	TIMEOUT(3),
	/**
	 * Client connection has closed.
	 */
	CLOSE(4),
	/**
	 * Signifies the Red5 Pro client has started streaming.
	 */
	START_STREAMING(5),
	/**
	 * Signifies the Red5 Pro client has stopped streaming.
	 */
	STOP_STREAMING(6),
	/**
	 * 'netStatus' event.
	 */
	NET_STATUS(7),
	/**
	 * Signifies the Red5 Pro audio stream has been muted.
	 */
	AUDIO_MUTE(8),
	/**
	 * Signifies the Red5 Pro audio stream has been unmuted.
	 */
	AUDIO_UNMUTE(9),
	/**
	 * Signifies the video stream has been muted.
	 */
	VIDEO_MUTE(10),
	/**
	 * Signifies the video stream has been unmuted.
	 */
	VIDEO_UNMUTE(11),
	/**
	 * Signifies the Red5 Pro license key is invalid.
	 */
	LICENSE_ERROR(12),
	/**
	 * Signifies the Red5 Pro license key is valid.
	 */
	LICENSE_VALID(13),
	/**
	 * Signifies the Red5 Pro buffer has started flushing.
	 */
	BUFFER_FLUSH_START(14),
	/**
	 * Signifies the Red5 Pro buffer is empty and has been flushed.
	 */
	BUFFER_FLUSH_EMPTY(15),
	/**
	 * Signifies the video renderer has started.
	 */
	VIDEO_RENDER_START(16),
	/**
	 * Signifies the ABR level has changed.
	 */
	ABR_LEVEL_CHANGED(17),
	/**
	 * SRTP key generation failure.
	 */
	SRTP_KEY_GEN_ERROR(18),
	/**
	 * SRTP key handle error.
	 */
	SRTP_KEY_HANDLE_ERROR(19),

	/**
	 * The codes run 0 to 19 without gaps or repeats, so getEventFromCode finds each one; a
	 * duplicate code would make the earlier constant shadow the later one.
	 */
	;

	protected int eventCode = 0;
	/**
	 * This is a public mutable field on a shared enum constant, so any text set here is seen by
	 * every holder of that event until it is overwritten.
	 */
	public String message = "";

    R5ConnectionEvent(int eventCode) {
		this.eventCode = eventCode;
	}

	/**
	 * This is a linear scan over values(). It returns null for any code without a constant, such
	 * as 20 or -1, so callers must check before use.
	 */
	public static R5ConnectionEvent getEventFromCode(int eventCode) {
		for(R5ConnectionEvent event : values()) {
			if (event.eventCode == eventCode) {
				return event;
			}
		}
		return null;
	}

	/**
	 * This returns the numeric code given in the constructor, for example 7 for NET_STATUS.
	 */
	public int value() {
		return eventCode;
	}
}
