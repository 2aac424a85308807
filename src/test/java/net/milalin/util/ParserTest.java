/*
 * Checks formula evaluation through DataUtility.Calculate, which returns a string, or null for a
 * bad formula. calc turns that string back into a double. ReportCell.compute replaces field names
 * in its formula with values from a StringHash before evaluating.
 */
package net.milalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.milalin.object.report.ReportCell;

/**
 * Parser through DataUtility.Calculate, read back the way callers do (DataUtility.StringToDouble).
 */
public class ParserTest {

	private static double calc(String formula) {
		return DataUtility.StringToDouble(DataUtility.Calculate(formula));
	}

	@Test
	public void precedenceAndParentheses() {
		assertEquals(7.0, calc("1+2*3"), 0);
		assertEquals(8.0, calc("10-4/2"), 0);
		assertEquals(-14.0, calc("2*3-4*5"), 0);
		// Operators of equal rank group to the left: (8-4)-3 gives 1 and (12/3)/2 gives 2, not 7
		// and 8.
		assertEquals(1.0, calc("8-4-3"), 0);
		assertEquals(2.0, calc("12/3/2"), 0);
		assertEquals(9.0, calc("(1+2)*3"), 0);
		assertEquals(4.0, calc("2*(3+(4-1))/3"), 0);
		assertEquals(0.125, calc(" 1 / ( 2 * 4 ) "), 0);
	}

	@Test
	public void numbersAsReportCellWritesThem() {
		// ReportCell appends field values as Java doubles: negative values and exponents.
		assertEquals(8.0, calc("5.0--3.0"), 0);
		assertEquals(-10.0, calc("-(2+3)*2"), 0);
		assertEquals(250.0, calc("1.0E3/4"), 0);
		assertEquals(1.5E-5, calc("1.0E-5+5.0E-6"), 1e-20);

		StringHash info = new StringHash();
		info.put("price", "2.5");
		info.put("qty", "-4");
		ReportCell cell = new ReportCell();
		cell.setFormula("price * qty + 1");
		// With price 2.5 and qty -4: 2.5*-4+1 gives -9, and (2.5-4)*2 gives -3.
		assertEquals(-9.0, cell.compute(info), 0);
		cell.setFormula("(price+qty)*2");
		assertEquals(-3.0, cell.compute(info), 0);
	}

	@Test
	public void format() {
		// The pattern formats the result: 3.333… becomes "3.33", and 2469 becomes "2,469.0" with
		// grouping.
		assertEquals("3.33", DataUtility.Calculate("10/3", "0.00"));
		assertEquals("2,469.0", DataUtility.Calculate("1234.5*2", "#,##0.0"));
		assertEquals("-1", DataUtility.Calculate("2-3", "0"));
	}

	@Test
	public void badFormula() {
		assertNull(DataUtility.Calculate("1+*2"));
		assertNull(DataUtility.Calculate("(1+2"));
		assertNull(DataUtility.Calculate("1+2)"));
		assertNull(DataUtility.Calculate("1.2.3+1"));
		assertNull(DataUtility.Calculate("2x", "0.00"));
		// What ReportCell makes of it.
		assertEquals(0.0, calc("3*"), 0);
	}
}
