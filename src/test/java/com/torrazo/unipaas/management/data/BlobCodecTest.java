package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlobCodecTest {

	@Test
	public void aValueWithoutPrefixIsNotABlob() {
		assertTrue(BlobCodec.isNotBlob("plain text"));
		assertFalse(BlobCodec.isNotBlob("0,0,0,0,1;Ab"));
	}
}
