package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirara.java.elemnts.Ref;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.storage.StorageAttribute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordFieldCodecTest {

	@Before
	public void setUp() {
		PackedDecimalTest.useServerSettings();
	}

	private static String hexOf(String digits) {
		PackedDecimal d = new PackedDecimal();
		d.parseDigits(digits);
		return d.toHex();
	}

	@Test
	public void recordValIsReadFieldByField() {
		// <rec val="..."> of an alpha(7) with a NUL run, a numeric and a boolean, read as Record does
		String amount = hexOf("123.45");
		String remain = "8002AB000200000001C" + amount + "1";
		Ref<Integer> used = new Ref<Integer>(0);

		assertEquals("AB\0\0C  ", RecordFieldCodec.parseField(remain, FieldType.ALPHA, 7, true, null, used));
		remain = remain.substring(used.value);
		assertEquals(amount, RecordFieldCodec.parseField(remain, FieldType.NUMERIC, 10, true, null, used));
		assertEquals(20, (int) used.value);
		remain = remain.substring(used.value);
		assertEquals("1", RecordFieldCodec.parseField(remain, FieldType.BOOLEAN, 1, true, null, used));
		assertEquals(1, (int) used.value);
	}

	@Test
	public void writtenValuesReadBack() {
		String text = RecordFieldCodec.encodeField("AB\0\0C  ", FieldType.ALPHA, null, false);
		assertEquals("8002AB000200000001C", text);
		String tail = RecordFieldCodec.encodeField("AB\0\0", FieldType.ALPHA, null, false);
		assertEquals("8002AB000200000000", tail);
		Ref<Integer> used = new Ref<Integer>(0);
		assertEquals("AB\0\0", RecordFieldCodec.parseField(tail, FieldType.ALPHA, 4, true, null, used));
		assertEquals(tail.length(), (int) used.value);

		// numbers travel as hex, or Base64 of the packed bytes in the message form
		String amount = hexOf("123.45");
		assertEquals(amount, RecordFieldCodec.encodeField(amount, FieldType.NUMERIC, null, false));
		String base64 = RecordFieldCodec.encodeField(amount, FieldType.NUMERIC, null, true);
		assertEquals("QgEXLQAAAAAAAA==", base64);
		assertEquals(amount, RecordFieldCodec.parseField(base64, FieldType.NUMERIC, 10, false, null, used));
		assertEquals(16, (int) used.value);
	}

	@Test
	public void spannedBlobPartsAreJoined() {
		// part "41" flagged 0x8000, one extra byte 42, then the last part "43"
		String data = "80014100014200014399";
		Ref<Integer> used = new Ref<Integer>(0);
		assertEquals("ABC", RecordFieldCodec.parseField(data, FieldType.BLOB, 3, true, null, used));
		assertEquals(18, (int) used.value);
		assertEquals("\u00ff\u0001", RecordFieldCodec.parseField("0002FF01", FieldType.BLOB, 2, true, null, used));
		// the message form carries every part, the extra bytes too, in Base64
		assertEquals("ABC", RecordFieldCodec.parseField("8001QQ==0001Qg==0001Qw==", FieldType.BLOB, 3, false, null, used));
		assertEquals(24, (int) used.value);
	}

	@Test
	public void lengthPastTheDataIsAnError() {
		try {
			RecordFieldCodec.parseField("0009AB", FieldType.ALPHA, 9, true, null, new Ref<Integer>(0));
			fail("a length past the data was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("data string too short"));
		}
	}

	@Test
	public void bytesOfLocalValues() throws Exception {
		byte[] bytes = RecordFieldCodec.encodeField("hello   ", FieldType.ALPHA);
		assertArrayEquals("0005hello".getBytes("ISO-8859-1"), bytes);
		Ref<Integer> offset = new Ref<Integer>(0);
		assertEquals("hello", RecordFieldCodec.readField(bytes, FieldType.ALPHA, 8, null, offset));
		assertEquals(9, (int) offset.value);

		byte[] row = { '0', '0', '0', '2', 1, 0, '0', '0', '0', '4', 7, 0, 0, 0 };
		offset.value = 0;
		assertEquals(Short.valueOf((short) 1), RecordFieldCodec.readField(row, FieldType.BOOLEAN, 1, null, offset));
		assertEquals(7, RecordFieldCodec.readField(row, FieldType.NUMERIC, 4, StorageAttribute.NUMERIC_SIGNED, offset));
		assertEquals(row.length, (int) offset.value);
	}
}
