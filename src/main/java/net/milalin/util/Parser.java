/*
 * Evaluates a formula by recursive descent, with one method per grammar rule, sharing the formula
 * and pos fields. evaluate resets both; each parse method moves pos past what it consumes, and
 * syntax errors are thrown as IllegalArgumentException, which evaluate turns into null. Because
 * this state lives in fields, one instance can evaluate only one formula at a time.
 */
package net.milalin.util;

/**
 * 四则运算公式计算：数字、+ - * /、一元负号和括号，空格忽略。
 * <pre>
 * expression = term { ("+" | "-") term }
 * term       = factor { ("*" | "/") factor }
 * factor     = "-" factor | number | "(" expression ")"
 * number     = digits [ "." digits ] [ ("E" | "e") [ "+" | "-" ] digits ]
 * </pre>
 * 数字可以带指数，因为ReportCell把字段值以double文本（如 1.0E10）拼入公式。
 * 结果按double运算，除以0得到Infinity。
 */
public class Parser {
	private String formula;
	private int pos;

	public Parser() {
	}

	/**
	 * 计算公式
	 * @param formula 公式，如 "(1+2)*3"
	 * @return 结果（Double.toString的形式，如 "9.0"），公式错误时返回null
	 */
	public String evaluateString(String formula) {
		Double value = evaluate(formula);
		if (value == null) {
			return null;
		}
		return Double.toString(value.doubleValue());
	}

	/**
	 * 计算公式并按格式输出
	 * @param formula 公式
	 * @param format 数字格式（DecimalFormat模式），如 "0.00"
	 * @return 格式化后的结果，公式错误时返回null
	 */
	public String evaluateString(String formula, String format) {
		Double value = evaluate(formula);
		if (value == null) {
			return null;
		}
		return DataUtility.DoubleToString(value.doubleValue(), format);
	}

	/**
	 * @return 计算结果，公式为null、为空或有语法错误时返回null
	 */
	private Double evaluate(String formula) {
		if (formula == null) {
			return null;
		}
		this.formula = formula;
		this.pos = 0;
		try {
			double value = parseExpression();
			skipSpace();
			if (pos < formula.length()) {
				return null;		// 多余的字符，如不配对的")"
			}
			return Double.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private double parseExpression() {
		double value = parseTerm();
		// The loop, rather than recursion, keeps + and - left-associative: 8-3-2 gives 3, not 7.
		while (true) {
			char ch = peek();
			if (ch == '+') {
				pos++;
				value += parseTerm();
			} else if (ch == '-') {
				pos++;
				value -= parseTerm();
			} else {
				return value;
			}
		}
	}

	private double parseTerm() {
		double value = parseFactor();
		while (true) {
			char ch = peek();
			if (ch == '*') {
				pos++;
				value *= parseFactor();
			} else if (ch == '/') {
				pos++;
				// Dividing by zero is not caught: 1/0 gives Infinity and 0/0 gives NaN, and both
				// pass through as results.
				value /= parseFactor();
			} else {
				return value;
			}
		}
	}

	private double parseFactor() {
		char ch = peek();
		// Unary minus recurses into factor, so it binds tighter than * and /: -2*3 is (-2)*3, and
		// --4 is 4.
		if (ch == '-') {
			pos++;
			return -parseFactor();
		}
		if (ch == '(') {
			pos++;
			double value = parseExpression();
			// peek returns 0 at the end of the text, so "(1+2" fails here rather than reading past
			// the string.
			if (peek() != ')') {
				throw new IllegalArgumentException("')' expected at " + pos + ": " + formula);
			}
			pos++;
			return value;
		}
		return parseNumber();
	}

	private double parseNumber() {
		int start = pos;
		while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
			pos++;
		}
		// A leading '+' is not accepted: "+5" arrives here with no digit and throws.
		if (pos == start) {
			throw new IllegalArgumentException("number expected at " + pos + ": " + formula);
		}
		// 指数部分，如 1.0E-5
		if (pos < formula.length() && (formula.charAt(pos) == 'E' || formula.charAt(pos) == 'e')) {
			pos++;
			// The sign is taken only right after E, so "2E-3" is one number while "2-3" is a
			// subtraction.
			if (pos < formula.length() && (formula.charAt(pos) == '+' || formula.charAt(pos) == '-')) {
				pos++;
			}
			while (pos < formula.length() && Character.isDigit(formula.charAt(pos))) {
				pos++;
			}
		}
		// "1.2.3"、"."、"1E" 等由Double.parseDouble报NumberFormatException（IllegalArgumentException的子类）
		return Double.parseDouble(formula.substring(start, pos));
	}

	/**
	 * 跳过空格，返回下一个字符，到末尾时返回0
	 */
	private char peek() {
		skipSpace();
		return pos < formula.length() ? formula.charAt(pos) : 0;
	}

	private void skipSpace() {
		// Only the space character is skipped; a tab or newline stops parsing, and when it is left
		// over, evaluate returns null.
		while (pos < formula.length() && formula.charAt(pos) == ' ') {
			pos++;
		}
	}
}
