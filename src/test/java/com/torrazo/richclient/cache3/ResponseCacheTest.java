/*
 * Checks ResponseCache against a Loopback HTTP server. The tests count the requests the server saw
 * to tell a cached copy from a download. An address with a CACHE parameter is stored under its
 * path and key, and a plain address under its Last-Modified header. An error reply is flagged
 * through a Ref and is not stored. The CACHE part is encrypted once EncryptedCache is given a key.
 * setUp and tearDown reset both singletons, so no stored copy or key carries from one test into
 * the next.
 */
package com.torrazo.richclient.cache3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirara.java.elemnts.Ref;
import com.torrazo.core.CoreApplication;
import com.torrazo.http.Loopback;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.monitor.Base64Codec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class ResponseCacheTest {

	/**
	 * Gives each test a body and reply headers to serve, and records every request it receives
	 * along with its method and query.
	 */
	private Loopback server;
	private ResponseCache cache;

	@Before
	public void setUp() throws Exception {
		server = new Loopback();
		ResponseCache.resetInstance();
		// A new EncryptedCache is made before the ResponseCache instance is taken. tearDown makes
		// one again, so the key set in the encryption test ends with that test.
		EncryptedCache.createInstance();
		cache = ResponseCache.getInstance();
	}

	@After
	public void tearDown() {
		server.close();
		EncryptedCache.createInstance();
		ResponseCache.resetInstance();
	}

	private String fetch(String url, Ref<Boolean> isError) {
		// CacheFlags is an inner class, so it is created through the cache instance. Both flags
		// are on, so a stored copy is used and a download is stored.
		ResponseCache.CacheFlags flags = cache.new CacheFlags();
		flags.setUseCache(true);
		flags.setUpdateCache(true);
		// isError is filled in by fetchResponse. The returned bytes are decoded as UTF-8.
		byte[] bytes = cache.fetchResponse(url, null, null, false, true, flags, isError);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void aCachedFileIsFetchedOnceForEachKey() throws Exception {
		// The Ref starts out null and holds a value only after a fetch.
		Ref<Boolean> isError = new Ref<Boolean>(null);
		server.body = "<form>1</form>";
		// In the URL, %7C encodes the "|" that separates the cached path from its key, and %20
		// encodes a space.
		String url = server.url("/app?CTX=1&CACHE=/forms/main.xml%7C01/02/2024%2010:00:00");

		assertEquals("<form>1</form>", fetch(url, isError));
		assertFalse(isError.value);
		// the cache part goes to the server as a cache request
		assertEquals("CTX=1&RICHCLIENT=Y&CACHE=/forms/main.xml|01/02/2024 10:00:00",
				URLDecoder.decode(server.last().query, "UTF-8"));

		server.body = "<form>2</form>";
		// The server now serves a new body, but the stored copy for the same key is returned and
		// no second request is made.
		assertEquals("<form>1</form>", fetch(url, isError));
		assertEquals(1, server.requests.size());

		// a new key is a new version of the file
		assertEquals("<form>2</form>", fetch(url.replace("2024", "2025"), isError));
		assertEquals(2, server.requests.size());
	}

	@Test
	public void aPlainAddressIsCachedUnderItsLastModifiedTime() {
		server.body = "image";
		// A plain address has no CACHE key, so this header is what marks its version.
		server.replyHeaders.put("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
		String url = server.url("/images/logo.png");

		assertEquals("image", fetch(url, new Ref<Boolean>(null)));
		assertEquals("image", fetch(url, new Ref<Boolean>(null)));
		// each fetch asks for the version; only the first one reads the file
		assertEquals(List.of("HEAD", "GET", "HEAD"), List.of(server.requests.get(0).method,
				server.requests.get(1).method, server.requests.get(2).method));
		assertEquals(3, server.requests.size());
	}

	@Test
	public void anErrorReplyIsReportedAndNotCached() {
		Ref<Boolean> isError = new Ref<Boolean>(null);
		// The body begins with the error tag. fetch returns only the text after it and sets
		// isError to true.
		server.body = "<RIA_ERROR_RESPONSE><xmlerr>gone</xmlerr>";
		String url = server.url("/app?CTX=1&CACHE=/forms/gone.xml%7C01/02/2024%2010:00:00");

		assertEquals("<xmlerr>gone</xmlerr>", fetch(url, isError));
		assertTrue(isError.value);
		// The error reply was not stored, so the second fetch goes to the server again: two
		// requests.
		fetch(url, isError);
		assertEquals(2, server.requests.size());
	}

	@Test
	public void theCachePartIsSentEncryptedWithTheSessionKey() throws Exception {
		EncryptedCache crypt = EncryptedCache.getInstance();
		// Turns encryption on with a key given as ISO-8859-1 bytes.
		crypt.setEncryption(true, "server-key".getBytes(StandardCharsets.ISO_8859_1));
		server.body = "x";
		fetch(server.url("/app?CTX=1&CACHE=/forms/main.xml%7Ck1"), new Ref<Boolean>(null));

		String query = server.last().query;
		assertTrue(query.startsWith("CTX=1&RICHCLIENT=Y&CACHE="));
		// The value after "CACHE=" is URL-decoded and then base64-decoded. The resulting bytes are
		// decrypted with the same EncryptedCache to get back the plain path and key.
		String sent = URLDecoder.decode(query.substring(query.indexOf("CACHE=") + 6), "UTF-8");
		byte[] plain = crypt.decrypt(Base64Codec.decodeBytes(sent.getBytes(StandardCharsets.US_ASCII)));
		assertEquals("/forms/main.xml|k1", new String(plain, StandardCharsets.UTF_8));
	}
}
