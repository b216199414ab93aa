package com.cylerio.rdp.crypto;

/** A fault of the session's encryption */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
