/*
 * Interface for encrypting outgoing data with the key from the handshake: two queries tell whether
 * a key applies, and encrypt returns the data unchanged when none does.
 */
package com.torrazo.richclient.cache;

/**
 * Encrypts data with the key the server handed over in the handshake.
 */
public interface EncryptionSource {

	/** True when the server turned encryption off or sent no key. */
	boolean isUnencrypted();

	boolean hasEncryptionKey();

	/** The key as the server sent it, null when there is none. */
	byte[] getEncryptionKey();

	/** The data encrypted with the key; the data itself when nothing is encrypted. */
	byte[] encrypt(byte[] data);
}
