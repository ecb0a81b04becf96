/*
 * Checked exception StreamService reports when setting up the player for a stream fails.
 */
package com.velmetec.spodtronic;

/**
 * A stream that could not be opened by the media player
 */
public class StreamStartException extends Exception {
	private static final long serialVersionUID = 1L;

	public StreamStartException(String message, Throwable cause) {
		super(message, cause);
	}
}
