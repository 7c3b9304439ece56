/*
 * Checks how BlobCodec tells plain strings from prefixed blobs and rewrites an ASCII blob for a
 * Unicode target header.
 */
package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlobCodecTest {

	@Test
	public void aValueWithoutPrefixIsNotABlob() {
		assertTrue(BlobCodec.isNotBlob("plain text"));
		// A header of comma-separated numbers closed by a semicolon marks the value as a blob.
		assertFalse(BlobCodec.isNotBlob("0,0,0,0,1;Ab"));
	}

	@Test
	public void anAsciiBlobConvertedToUnicodeHoldsUtf16Bytes() {
		// Conversion runs under the server settings PackedDecimalTest installs.
		PackedDecimalTest.useServerSettings();
		// type two content is read back as UTF-16LE, two bytes a character
		assertEquals("2;A\0b\0", BlobCodec.convertBlob("0,0,0,0,2;", "0,0,0,0,1;Ab"));
	}
}
