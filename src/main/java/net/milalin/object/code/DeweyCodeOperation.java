/*
 * Computes hierarchical codes that are a fixed base prefix followed by one fixed-width numeric
 * slice per level, with unused lower levels filled by zero slices so each code spans the full
 * configured depth. getUpCode finds a parent code, getNextCode finds the next sibling or the first
 * child, and getCodeCondition turns a code into a pattern condition for its siblings, direct
 * children or all descendants. Every method takes the current depth from CodeOption.GetDepthOfCode
 * and reads digit, step, base, depth and the maximum slice from the same CodeOption.
 */
package net.milalin.object.code;

import net.milalin.database.Condition;
import net.milalin.util.DataUtility;

public class DeweyCodeOperation implements CodeOperation {
	@Override
	public String getUpCode(String code, CodeOption option) {
		if (code == null || code.isEmpty() || option == null) {
			return null;
		}
		int codeDepth = CodeOption.GetDepthOfCode(option, code);
		// A depth of 1, 0 or a negative value has no parent level, so the result is null.
		if (codeDepth <= 1) {
			return null;
		}
		StringBuilder upCode = new StringBuilder();
		int tmpDepth = codeDepth - 1;
		// Keeps the base plus the first depth-1 slices and pads the rest with zero slices; e.g.
		// base "A", digit 2, depth 3: "A010203" (depth 3) keeps "A0102" (length 2*2+1) and becomes
		// "A010200".
		int tmpLength = tmpDepth * option.getDigit() + option.getBase().length();
		upCode.append(code.substring(0, tmpLength));
		tmpDepth = option.getDepth() - tmpDepth;
		String zero = DataUtility.IntToString(0, option.getDigit());
		for (int i = 0; i < tmpDepth; i++) {
			upCode.append(zero);
		}
		return upCode.toString();
	}

	@Override
	public String getNextCode(String code, int type, CodeOption option) {
		if (code == null || option == null) {
			return null;
		}
		int codeDepth = CodeOption.GetDepthOfCode(option, code);
		if (codeDepth < 0) {
			return null;
		}
		int digit = option.getDigit();
		int step = option.getStep();
		String baseCode = option.getBase();
		if (digit <= 0 || step <= 0 || !code.startsWith(baseCode)) {
			return null;
		}
		StringBuilder nextCode = new StringBuilder();
		int tmpDepth, tmpLength, tmpValue;
		String tmpString;
		// 1：同级的下一个代号
		if (type == 1 && codeDepth > 0) {
			// Next sibling: the slice at the code's own level is raised by step and the lower
			// levels are reset to zero; e.g. step 1, "A010200" (depth 2) reads slice "02" after
			// the prefix "A01" and yields "A010300". The bare base (depth 0) has no slice to
			// raise.
			tmpLength = codeDepth - 1;
			tmpLength = baseCode.length() + tmpLength * digit;
			nextCode.append(code.substring(0, tmpLength));
			tmpString = code.substring(tmpLength, tmpLength + digit);
			tmpValue = DataUtility.StringToInt(tmpString);
			tmpValue += step;
			// Once the raised slice passes getMaxSlice it cannot be written in digit characters,
			// so the whole result is null.
			if (tmpValue > option.getMaxSlice()) {
				nextCode = null;
			} else {
				nextCode.append(DataUtility.IntToString(tmpValue, digit));
				tmpDepth = option.getDepth() - codeDepth;
				String zero = DataUtility.IntToString(0, option.getDigit());
				for (int i = 0; i < tmpDepth; i++) {
					nextCode.append(zero);
				}
			}
		// 2：下级的第一个代号
		} else if (type == 2 && codeDepth < option.getDepth()) {
			// First child: keeps every slice up to the code's depth and appends step as the new
			// slice; e.g. "A010200" (depth 2) gives "A010201". This is only reached while the code
			// is above the configured depth.
			tmpLength = codeDepth;
			tmpLength = baseCode.length() + tmpLength * digit;
			nextCode.append(code.substring(0, tmpLength));
			tmpValue = 0;
			tmpValue += step;
			if (tmpValue > option.getMaxSlice()) {
				nextCode = null;
			} else {
				nextCode.append(DataUtility.IntToString(tmpValue, digit));
				tmpDepth = option.getDepth() - (codeDepth + 1);
				String zero = DataUtility.IntToString(0, option.getDigit());
				for (int i = 0; i < tmpDepth; i++) {
					nextCode.append(zero);
				}
			}
		} else {
			// Any other type, a type 1 call on the bare base, or a type 2 call at full depth gives
			// null.
			nextCode = null;
		}
		return nextCode == null ? null : nextCode.toString();
	}

	@Override
	public Condition getCodeCondition(String codeName, String code, int type,
			CodeOption option) {
		if (codeName == null || code == null || code.isEmpty() || option == null) {
			return null;
		}
		if (type < 1 || type > 4) {
			return null;
		}
		int codeDepth = CodeOption.GetDepthOfCode(option, code); // 当前代号级数，可能为负数
		if (codeDepth < 0) {
			return null;
		}
		int maxDepth = option.getDepth();
		int digit = option.getDigit();
		String baseCode = option.getBase();
		// 判断参数合法性，其中baseCode对于码表结构处理较为重要
		if (maxDepth <= 0 || digit <= 0 || !code.startsWith(baseCode)) {
			return null;
		}
		Condition condition = null;
		// 获取关系代号：1 同级，2 直接下级，3、4 所有下级
		String codeLike = null;
		// Each helper builds a pattern with "_" for every character that may vary and literal
		// slices or zeros everywhere else.
		if (type == 1) {
			if (codeDepth < 1) {
				return null;
			} else {
				codeLike = this.getSameCodeLike(code, baseCode, digit, maxDepth,
						codeDepth);
			}
		} else if (type == 2) {
			// A code already at maxDepth passes this check, but getDownCodeLike then returns null,
			// so no condition is built.
			if (codeDepth > maxDepth) {
				return null;
			} else {
				codeLike = this.getDownCodeLike(code, baseCode, digit, maxDepth,
						codeDepth);
			}
		} else if (type == 3 || type == 4) {
			if (codeDepth > maxDepth) {
				return null;
			} else {
				codeLike = this.getAllDownCodeLike(code, baseCode, digit,
						maxDepth, codeDepth);
			}
		}
		// 生成查询条件对象
		if (codeLike != null) {
			condition = new Condition();
			condition.add(codeName, codeLike, 9);
			// Type 3 adds a second clause, passed with 10 instead of 9, built from the pattern
			// with each "_" turned into "0". That value is the given code's own zero-padded form;
			// e.g. "A01____" gives "A010000". Type 4 keeps only the pattern.
			if (type == 3) {
				String upCode = codeLike.substring(baseCode.length()).replaceAll(
						"_", "0");
				condition.add(codeName, baseCode + upCode, 10);
			}
		}

		return condition;
	}

	/**
	 * Sibling pattern: the parent's slices, one wildcard slice, then zeros; e.g. base "A", digit
	 * 2, maxDepth 3, "A010200" gives "A01__00".
	 */
	private String getSameCodeLike(String code, String baseCode, int digit,
			int maxDepth, int codeDepth) {
		if (digit <= 0 || codeDepth < 1 || maxDepth < codeDepth) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(baseCode);
		code = code.substring(baseCode.length());
		sb.append(code.substring(0, (codeDepth - 1) * digit));
		for (int i = 0; i < digit; i++) {
			sb.append("_");
		}
		for (int i = 0; i < (maxDepth - codeDepth) * digit; i++) {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * Direct-child pattern: all current slices, one wildcard slice, then zeros below; "A010200"
	 * gives "A0102__". The result is null at maxDepth, where no child level exists.
	 */
	private String getDownCodeLike(String code, String baseCode, int digit,
			int maxDepth, int codeDepth) {
		if (digit <= 0 || codeDepth < 0 || maxDepth <= codeDepth) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(baseCode);
		code = code.substring(baseCode.length());
		sb.append(code.substring(0, codeDepth * digit));
		for (int i = 0; i < digit; i++) {
			sb.append("_");
		}
		for (int i = 0; i < (maxDepth - codeDepth - 1) * digit; i++) {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * All-descendant pattern: the current slices followed only by wildcards, so codes at any lower
	 * level match; e.g. "A010000" gives "A01____".
	 */
	private String getAllDownCodeLike(String code, String baseCode, int digit,
			int maxDepth, int codeDepth) {
		if (digit <= 0 || codeDepth < 0 || maxDepth <= codeDepth) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(baseCode);
		code = code.substring(baseCode.length());
		sb.append(code.substring(0, codeDepth * digit));
		for (int i = 0; i < (maxDepth - codeDepth) * digit; i++) {
			sb.append("_");
		}
		return sb.toString();
	}
}
