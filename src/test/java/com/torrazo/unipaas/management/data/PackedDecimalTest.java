/*
 * Checks PackedDecimal: parsing typed text through a numeric picture, the hex form of its packed
 * bytes, display formatting, arithmetic in decimal and integer forms, comparison, rounding and
 * double conversion. Before each test the env settings are loaded into the client context's
 * environment, which is then installed as the event manager. Most results are compared through
 * toHex, so two values match only when their packed bytes are equal. num builds a value from a
 * digit string, and integer builds one from an int.
 */
package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.env.Environment;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes.FieldType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackedDecimalTest {

	/** the settings the server sends in its env tag, set up as the client thread does */
	public static void useServerSettings() {
		Environment env = ClientContext.getInstance().getEnvironment();
		// The separators and the 10 significant digits given here are what the parsing and
		// formatting below rely on.
		ClientContext.getParser().setXml("<env thousands=\",\" decimalseparator=\".\" significant_num_size=\"10\"/>");
		// The parser is rewound to position 0 so fillData reads the env tag from its start.
		ClientContext.getParser().setPosition(0);
		env.fillData();
		ClientManager.setEventManager(env);
	}

	@Before
	public void setUp() {
		useServerSettings();
	}

	private static PackedDecimal num(String digits) {
		PackedDecimal d = new PackedDecimal();
		d.parseDigits(digits);
		return d;
	}

	private static PackedDecimal integer(int value) {
		PackedDecimal d = new PackedDecimal();
		d.setInt(value);
		return d;
	}

	private static Picture picture(String mask) {
		return new Picture(mask, FieldType.NUMERIC, 10);
	}

	@Test
	public void typedTextIsParsedStoredAndShownThroughThePicture() {
		// The picture accepts the minus sign and the thousands separator in the typed text, so the
		// value stored is -1234.50.
		PackedDecimal typed = new PackedDecimal("-1,234.50", picture("N9.2C"), 10);
		// exponent byte (sign bit, 64 + two digit pairs), then the digit pairs 12 34 50
		assertEquals("C20C2232000000000000", typed.toHex());
		// Rebuilding from the hex gives a value equal to -1234.5, so the trailing zero of .50 does
		// not change the value.
		assertEquals(0, PackedDecimal.compare(new PackedDecimal(typed.toHex()), num("-1234.5")));
		// Formatting pads on the left and puts the thousands separator and the minus sign back.
		assertEquals("      -1,234.50", typed.formatDisplay(picture("N9.2C")));
		assertEquals("       42.00", new PackedDecimal("42", picture("9.2"), 10).formatDisplay(picture("9.2")));
		// no room for the digits: the field shows the overflow character
		assertEquals("*****", num("12345678").formatDisplay(picture("5")));
	}

	@Test
	public void decimalArithmetic() {
		assertEquals(num("3.75").toHex(), PackedDecimal.add(num("1.5"), num("2.25")).toHex());
		// 999.99 plus 0.01 carries through every digit into a new leading one, and must pack
		// exactly like 1000.
		assertEquals(num("1000").toHex(), PackedDecimal.add(num("999.99"), num("0.01")).toHex());
		assertEquals(num("-0.75").toHex(), PackedDecimal.subtract(num("1.5"), num("2.25")).toHex());
		assertEquals(num("999.99").toHex(), PackedDecimal.subtract(num("1000"), num("0.01")).toHex());
		assertEquals(num("-3.375").toHex(), PackedDecimal.multiply(num("1.5"), num("-2.25")).toHex());
		assertEquals(num("2.5").toHex(), PackedDecimal.divideInternal(num("10"), num("4")).toHex());
		// divide gives what is left over after the whole quotient
		assertEquals(2, PackedDecimal.divide(num("10"), num("4")).toInteger());
		assertTrue(PackedDecimal.multiply(num("0.0000000001"), num("-0.0000000001")).toDouble() == -1e-20);
		// tiny is 10 to the -71. Squaring it, or dividing it by a number near 10 to the 71, gives
		// about 10 to the -142, and both results come out zero.
		String tiny = "0." + new String(new char[70]).replace('\0', '0') + "1";
		assertTrue(PackedDecimal.multiply(num(tiny), num(tiny)).isZero());
		assertTrue(PackedDecimal.divideInternal(num(tiny), num("1" + tiny.substring(2))).isZero());
	}

	@Test
	public void integerFormArithmeticAndItsOverflowIntoDecimalForm() {
		// Values set from ints stay ints through add, subtract and multiply: 7 + -3 = 4, -3 - 7 =
		// -10, 7 * -3 = -21.
		assertEquals(4, PackedDecimal.add(integer(7), integer(-3)).toInteger());
		assertEquals(-10, PackedDecimal.subtract(integer(-3), integer(7)).toInteger());
		assertEquals(-21, PackedDecimal.multiply(integer(7), integer(-3)).toInteger());
		// An integer plus a decimal gives the same bytes as num 7.5, so the result is in decimal
		// form.
		assertEquals(num("7.5").toHex(), PackedDecimal.add(integer(7), num("0.5")).toHex());
		// 2000000000 + 2000000000 = 4000000000 is past the int range, so the sum is kept in
		// decimal form with the same bytes as num of that number.
		PackedDecimal big = PackedDecimal.add(integer(2000000000), integer(2000000000));
		assertEquals(num("4000000000").toHex(), big.toHex());
		// past the int range toInteger gives 0
		assertEquals(0, big.toInteger());
		// Integer.MIN_VALUE set as an int counts as null, and so does an empty hex string.
		assertTrue(integer(Integer.MIN_VALUE).isNull());
		assertTrue(PackedDecimal.isNull(""));
	}

	@Test
	public void theIntegerPartOfANegativeNumberKeepsItsSign() {
		// a signed column of a local table stores intPart
		assertEquals(-42, num("-42.9").intPart());
		// The negative side behaves the same: -4000000000 gives 0 from toInteger but keeps its
		// sign and digits in the packed bytes.
		PackedDecimal big = num("-4000000000");
		assertEquals(0, big.toInteger());
		assertEquals(num("-4000000000").toHex(), big.toHex());
	}

	@Test
	public void compareOrdersBySignExponentAndDigits() {
		// Among negatives the larger magnitude is smaller, so -1 ranks above -2.
		assertEquals(1, PackedDecimal.compare(num("-1"), num("-2")));
		assertEquals(-1, PackedDecimal.compare(num("1"), num("2")));
		assertEquals(-1, PackedDecimal.compare(num("-0.5"), num("0.5")));
		// 100 ranks above 99.99 by its exponent, and 3.10 equals 3.1 because trailing zeros do not
		// count.
		assertEquals(1, PackedDecimal.compare(num("100"), num("99.99")));
		assertEquals(0, PackedDecimal.compare(num("3.10"), num("3.1")));
		// An integer-form value compares with a decimal one: -3 is below -2.5.
		assertEquals(-1, PackedDecimal.compare(integer(-3), num("-2.5")));
	}

	@Test
	public void roundingAndTruncation() {
		PackedDecimal value = num("2.345");
		// 2.345 rounds to 2.35, and -2.25 to one place gives -2.3, so a half rounds away from zero
		// on the negative side too.
		value.roundTo(2);
		assertEquals(num("2.35").toHex(), value.toHex());
		value = num("-2.25");
		value.roundTo(1);
		assertEquals(num("-2.3").toHex(), value.toHex());
		value = num("2.345");
		// Truncation drops the 5 without rounding. toInteger of -42.9 also drops the fraction,
		// giving -42, not -43.
		value.truncateTo(2);
		assertEquals(num("2.34").toHex(), value.toHex());
		assertEquals(-42, num("-42.9").toInteger());
	}

	@Test
	public void doubleConversionGivesTheNearestValue() {
		assertEquals(123.45, num("123.45").toDouble(), 0);
		assertEquals(2.35, num("2.35").toDouble(), 0);
		assertEquals(1.23e-4, num("0.000123").toDouble(), 0);
		assertEquals(-98765.4321, num("-98765.4321").toDouble(), 0);
		// fromDouble(0.1) converts back to exactly the double 0.1, and fromDouble(-1234.5) equals
		// the parsed -1234.5.
		assertEquals(0.1, PackedDecimal.fromDouble(0.1).toDouble(), 0);
		assertEquals(0, PackedDecimal.compare(num("-1234.5"), PackedDecimal.fromDouble(-1234.5)));
		assertEquals(1024, PackedDecimal.power(integer(2), integer(10)).toInteger());
		// below the smallest exponent of the packed form a value becomes zero
		assertTrue(PackedDecimal.fromDouble(1e-300).isZero());
		// exp of -700 is about 1e-304, which is below that exponent as well, so it too is zero.
		assertTrue(PackedDecimal.exp(num("-700")).isZero());
	}
}
