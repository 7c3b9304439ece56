/*
 * Works both as the process-wide cache of server files and as the source of encryption for the
 * client's data. The handshake calls setEncryption, which derives the AES key, and until then
 * encrypt and decrypt pass data through unchanged. The cache methods map names through
 * CacheFiles.toCachePath. They store the key as the file's timestamp and compare it when a file is
 * read.
 */
package com.torrazo.richclient.cache;

import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.util.Logger;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's cache of server files, and the encryption of what the client keeps, with the key
 * the server hands over in the handshake.
 * <p>
 * The cipher is AES-128 in CBC mode with PKCS#5 padding. Its key is the first 16 bytes of the
 * SHA-256 digest of the key the server sent; an encrypted block is a random 16-byte IV followed by
 * the cipher text. Data the server encrypts for the client (cached files, the cache part of a
 * request) use the same form.
 */
public class EncryptedCache implements EncryptionSource, CacheRepository {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Shared across the process. createInstance replaces it at the start of a session, which drops
	 * any key set before.
	 */
	private static EncryptedCache instance;

	private boolean encryptionEnabled;
	private byte[] encryptionKey;
	private SecretKeySpec secretKey;
	private final SecureRandom random = new SecureRandom();

	private EncryptedCache() {
	}

	/**
	 * Starts a new cache for the session: nothing is encrypted until the handshake sets a key.
	 */
	public static synchronized EncryptedCache createInstance() {
		instance = new EncryptedCache();
		return instance;
	}

	public static synchronized EncryptedCache getInstance() {
		if (instance == null)
			instance = new EncryptedCache();
		return instance;
	}

	/**
	 * Applies the handshake's choice: encryption on with the server's key, or off.
	 */
	public synchronized void setEncryption(boolean enabled, byte[] key) {
		encryptionEnabled = enabled;
		// The key is copied, so later changes to the caller's array have no effect. An empty array
		// counts as having no key.
		encryptionKey = (key != null && key.length > 0) ? key.clone() : null;
		// The derived key is reset before being rebuilt, so turning encryption off, or setting no
		// key, leaves encrypt and decrypt passing data through.
		secretKey = null;
		if (encryptionEnabled && encryptionKey != null) {
			try {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey);
				secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("No key can be made for the cache", e);
			}
		}
	}

	// ---------------------------------------------------------------- EncryptionSource

	@Override
	public synchronized boolean isUnencrypted() {
		return !encryptionEnabled || secretKey == null;
	}

	@Override
	public synchronized boolean hasEncryptionKey() {
		return encryptionKey != null;
	}

	@Override
	public synchronized byte[] getEncryptionKey() {
		return encryptionKey != null ? encryptionKey.clone() : null;
	}

	@Override
	public byte[] encrypt(byte[] data) {
		// currentKey is read once under the lock. The rest of the method runs unlocked with that
		// key, even if setEncryption changes it meanwhile.
		SecretKeySpec key = currentKey();
		if (key == null || data == null)
			return data;
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV for each call means that encrypting the same data twice gives
			// different bytes. decrypt reads the IV back from the first 16 bytes.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * The plain data of an encrypted block; the data itself when nothing is encrypted. Data that is
	 * not a block of this key throws IllegalStateException.
	 */
	public byte[] decrypt(byte[] data) {
		SecretKeySpec key = currentKey();
		if (key == null || data == null)
			return data;
		// A block needs at least the IV plus one 16-byte cipher block, and its length after the IV
		// must be a multiple of 16. Example: 48 bytes passes (16 + 32), while 40 or 16 bytes
		// throws before the cipher is used.
		if (data.length < IV_LENGTH + 16 || (data.length - IV_LENGTH) % 16 != 0)
			throw new IllegalStateException("The data is not encrypted with the session key");
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Decryption failed", e);
		}
	}

	private synchronized SecretKeySpec currentKey() {
		// When encryption is off, null is returned even if a key is stored, so encrypt and decrypt
		// pass data through.
		return encryptionEnabled ? secretKey : null;
	}

	// ---------------------------------------------------------------- cache files

	/**
	 * The full path of the cache file for a name: a server path, an address or a cache path.
	 */
	public String toCachePath(String name) {
		return CacheFiles.toCachePath(name);
	}

	public boolean isCached(String name) {
		return new File(toCachePath(name)).isFile();
	}

	@Override
	public boolean fileExists(String path) {
		return isCached(path);
	}

	@Override
	public boolean hasEntry(String path, String key) {
		String file = toCachePath(path);
		if (!new File(file).isFile())
			return false;
		// A null key accepts any cached file, whatever its timestamp.
		if (key == null)
			return true;
		String stamp = FileUtils.getFileTimestamp(file);
		if (key.equals(stamp))
			return true;
		try {
			// If the exact string differs, the two are compared as timestamps by FileUtils. If
			// that comparison throws, the key is treated as not matching.
			return stamp != null && FileUtils.hasSameTimestamp(stamp, key);
		} catch (RuntimeException e) {
			// a key that is not a time stamp matches only itself
			return false;
		}
	}

	@Override
	public byte[] readBytes(String path) {
		String file = toCachePath(path);
		if (!new File(file).isFile())
			return null;
		// The bytes are returned as stored; no decryption happens here.
		return FileUtils.readFileBytes(file, new File(file).getName());
	}

	@Override
	public byte[] readEntry(String path, String key) {
		return hasEntry(path, key) ? readBytes(path) : null;
	}

	@Override
	public void writeEntry(String path, byte[] content, String key) {
		String file = toCachePath(path);
		FileUtils.ensureParentDirectory(file);
		// Null content is written as an empty file. If the write fails, the key is not set, so an
		// older file at that path keeps its old timestamp.
		if (!FileUtils.writeFileBytes(file, content != null ? content : new byte[0])) {
			Logger.getInstance().writeErrorToLog("Cannot write the cache file " + file);
			return;
		}
		if (key != null)
			FileUtils.setFileTimestamp(file, key);
	}
}
