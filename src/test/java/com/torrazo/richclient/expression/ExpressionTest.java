/*
 * Opens the sample task with an expression table and evaluates its expressions on the current
 * record, which is the first one, Apple. The table gives ids 1, 2 and 4, so id 3 is absent.
 */
package com.torrazo.richclient.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.Sample;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.DataTypes.FieldType;

@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {

	// 1: trim(Name) & "!"; 2: 1 + 2 = 3; 4: 7 / 2 = 3.5 (byte codes, Base64 as an environment of
	// version 0 sends them)
	private static final String EXPTABLE = "<exptable><exp id=\"1\" val=\"BQAAQAEAASEU\"/>"
			+ "<exp id=\"2\" val=\"AgExAgEyEAIBMyA=\"/><exp id=\"4\" val=\"AgE3AgEyEwIDMy41IA==\"/></exptable>";

	@Test
	public void evaluatesTheTaskExpressionsOnTheCurrentRecord() throws Exception {
		Task task = Sample.open(EXPTABLE).getTaskById("1");

		Expression concat = task.getExpression(1);
		assertEquals("Apple!", concat.evaluateString(FieldType.ALPHA, 30));
		// evaluate returns a result that carries its type as well as its value.
		Expression.ExpressionResult result = concat.evaluate(30);
		assertEquals(FieldType.ALPHA, result.type);

		assertTrue(task.getExpression(2).isValid());
		assertTrue(task.getExpression(4).isValid());
		// An id the table does not hold gives null rather than an invalid expression.
		assertNull(task.getExpression(3));
	}
}
