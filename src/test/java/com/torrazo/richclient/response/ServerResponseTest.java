/*
 * Parses server replies, name=value pairs joined by '&', into ServerResponse. A context token is
 * required, names match regardless of case, and values are URL-decoded as UTF-8. Absent values
 * take defaults. The login retry count is shared across instances, and a reply without a retry
 * resets it.
 */
package com.torrazo.richclient.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerResponseTest {

	@Test(expected = IllegalArgumentException.class)
	public void aReplyWithoutAContextIdIsRefused() {
		// Neither name is a context token, so construction throws.
		new ServerResponse("SESSION_INFO=x&SERVER_GROUP=g");
	}

	@Test
	public void namesAreReadWithoutCaseAndMissingValuesHaveDefaults() {
		ServerResponse r = new ServerResponse("context_token=5&Log_Level=Support&DISABLE_ENCRYPTION=Y");
		assertEquals("5", r.getSessionId());
		assertEquals("Support", r.getLogLevelName());
		assertTrue(r.isEncryptionDisabled());
		assertNull(r.getEncryptionKey());
		// Without a timeout value the reply reports 0 seconds.
		assertEquals(0, r.getTimeoutSeconds());
		assertFalse(r.isLoginRetryable());
	}

	@Test
	public void aValueIsDecodedAsUtf8() {
		assertEquals("Caf\u00e9 \u05d0", new ServerResponse("CONTEXT_TOKEN=1&SERVER_GROUP=Caf%C3%A9+%D7%90").getServerGroup());
	}

	@Test
	public void aLoginIsRetriedAtMostThreeTimesInARow() {
		// A reply without LOGIN_RETRY resets the shared count before the loop counts the retries.
		new ServerResponse("CONTEXT_TOKEN=1");
		ServerResponse r = new ServerResponse("CONTEXT_TOKEN=1&LOGIN_RETRY=Y");
		for (int i = 0; i < ServerResponse.MAX_LOGIN_RETRIES; i++) {
			assertTrue(r.isLoginRetryable());
			// Each prepareRetry uses up one retry. After MAX_LOGIN_RETRIES calls the same reply
			// refuses a retry.
			r.prepareRetry();
		}
		assertFalse(r.isLoginRetryable());

		// a reply that allows no retry starts the count again
		new ServerResponse("CONTEXT_TOKEN=1&LOGIN_RETRY=N");
		assertTrue(new ServerResponse("CONTEXT_TOKEN=1&LOGIN_RETRY=Y").isLoginRetryable());
	}
}
