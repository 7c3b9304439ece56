/*
 * Checks ExpressionEvaluator's comparison of typed values, the effect of a task's null arithmetic
 * setting, the building of ExpValue from stored and typed text, and the evaluation of compiled
 * expressions under an owner task. Numbers are passed as the hex of a PackedDecimal made by hex,
 * so numeric equality means equal packed values.
 */
package com.torrazo.unipaas.management.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.PackedDecimalTest;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.EvalException;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes.FieldType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExpressionEvaluatorTest {

	@Before
	public void setUp() {
		// the client context installs the runtime's evaluator
		PackedDecimalTest.useServerSettings();
	}

	private static String hex(int value) {
		PackedDecimal d = new PackedDecimal();
		d.setInt(value);
		return d.toHex();
	}

	/**
	 * Only a null string makes a null value; an empty string is stored as a value.
	 */
	private static ExpValue value(FieldType type, String stored) {
		return new ExpValue(type, stored == null, stored);
	}

	/**
	 * Passes only when compareValues throws EvalException; the exception's content is not checked.
	 */
	private static void assertCannotCompare(Task task, ExpValue a, ExpValue b) {
		try {
			ExpressionEvaluator.compareValues(task, a, b, false);
			fail("compared " + a.getType() + " with " + b.getType());
		} catch (EvalException expected) {
		}
	}

	@Test
	public void valuesCompareByTheirTypeRules() throws Exception {
		// Alpha and unicode values compare equal when they differ only by trailing blanks, and two
		// nulls compare equal.
		assertTrue(ExpressionEvaluator.evaluateCompare("AB  ", false, FieldType.ALPHA, "AB", false, FieldType.UNICODE));
		assertFalse(ExpressionEvaluator.evaluateCompare("AB", false, FieldType.ALPHA, "AC", false, FieldType.ALPHA));
		assertTrue(ExpressionEvaluator.evaluateCompare(null, true, FieldType.ALPHA, null, true, FieldType.ALPHA));
		// 5 set as an int and 5 converted from a double are equal, although the two are built by
		// different paths.
		assertTrue(ExpressionEvaluator.evaluateCompare(hex(5), false, FieldType.NUMERIC,
				PackedDecimal.fromDouble(5).toHex(), false, FieldType.NUMERIC));
		// compareValues returns -1, 0 or 1: -7 is below 2, and for booleans 1 is above 0.
		assertEquals(-1, ExpressionEvaluator.compareValues(null, value(FieldType.NUMERIC, hex(-7)), value(FieldType.NUMERIC, hex(2)), false));
		assertEquals(1, ExpressionEvaluator.compareValues(null, value(FieldType.BOOLEAN, "1"), value(FieldType.BOOLEAN, "0"), false));
		// An alpha value and a numeric value cannot be compared, even when both hold 1.
		assertCannotCompare(null, value(FieldType.ALPHA, "1"), value(FieldType.NUMERIC, hex(1)));
	}

	@Test
	public void nullFollowsTheTasksNullArithmetic() throws Exception {
		ExpValue nullNumber = value(FieldType.NUMERIC, null);
		ExpValue zero = value(FieldType.NUMERIC, hex(0));
		// With no task and the final flag true, a null number sorts below zero and two nulls are
		// equal.
		assertEquals(-1, ExpressionEvaluator.compareValues(null, nullNumber, zero, true));
		assertEquals(0, ExpressionEvaluator.compareValues(null, nullNumber, value(FieldType.NUMERIC, null), true));

		Task task = new Task();
		task.setNullArithmeticTag("N");
		// Tag N makes any comparison with a null throw, and so does having no task when the flag
		// is false.
		assertCannotCompare(task, nullNumber, zero);
		assertCannotCompare(null, nullNumber, zero);
		// 'U': NULL stands for the default value of its type
		task.setNullArithmeticTag("U");
		// So a null number equals zero, and a null alpha equals two blanks.
		assertEquals(0, ExpressionEvaluator.compareValues(task, nullNumber, zero, false));
		assertEquals(0, ExpressionEvaluator.compareValues(task, value(FieldType.ALPHA, null), value(FieldType.ALPHA, "  "), false));
	}

	@Test
	public void storedAndTypedValuesBecomeExpressionValues() {
		ExpValue flag = value(FieldType.BOOLEAN, "1");
		assertTrue(flag.getBoolValue());
		assertEquals("1", flag.asString());
		// Only "1" reads as true for a boolean, so "Y" is false.
		assertFalse(value(FieldType.BOOLEAN, "Y").getBoolValue());
		assertEquals(hex(42), value(FieldType.NUMERIC, hex(42)).getValue());

		ExpressionEvaluator evaluator = ExpressionEvaluator.getEvaluator();
		evaluator.setContext(new Task());
		ExpValue typed = new ExpValue();
		// setValue parses typed text through the picture, just as PackedDecimal does, giving
		// -1234.5.
		evaluator.setValue(typed, FieldType.NUMERIC, "-1,234.50", new Picture("N9.2C", FieldType.NUMERIC, 10));
		assertEquals(FieldType.NUMERIC, typed.getType());
		assertEquals(-1234.5, typed.getNumeric().toDouble(), 0);

		// After reset the value is none and null and holds no numeric.
		typed.reset();
		assertTrue(typed.isNone());
		assertTrue(typed.isNull());
		assertEquals(null, typed.getNumeric());
	}

	@Test
	public void expressionRunsInTheOwnersContextAndRestoresTheFormer() {
		ExpressionEvaluator evaluator = ExpressionEvaluator.getEvaluator();
		Task former = new Task();
		// The evaluator is given a former task first, so the test can show it is restored after
		// each isExpressionTrue call that runs under another task.
		evaluator.setContext(former);
		// 2 = 2, in the runtime evaluator's code
		short[] twoEqualsTwo = { 0x02, 1, '2', 0x02, 1, '2', 0x20 };
		assertTrue(ExpressionEvaluator.isExpressionTrue(twoEqualsTwo, new Task()));
		short[] nullEqualsTwo = { 0x04, 1, 0x02, 1, '2', 0x20 };
		assertFalse(ExpressionEvaluator.isExpressionTrue(nullEqualsTwo, new Task()));
		// Both expressions ran under their own new task, and the evaluator still holds the former
		// context.
		assertSame(former, evaluator.getContext());
	}
}
