/*
 * Implements the plain tree scheme, where each level appends one digit-wide segment after the base
 * and the last segment may be partial. Each public method first asks CodeOption.GetDepthOfCode for
 * the code's level and returns null when the level doesn't fit the request. getNextCode adds step
 * to a segment to make a sibling or child code. getCodeCondition turns a level and scope into a
 * pattern with _ or % placeholders, built by the private helpers, plus a second bounding entry.
 */
package net.milalin.object.code;

import net.milalin.database.Condition;
import net.milalin.util.DataUtility;

public class DefaultCodeOperation implements CodeOperation {

	/**
	 * Levels 1 and below, including the -1 error value, have no parent. Example with base "A" and
	 * digit 2: "A0102" drops its last full segment to give "A01", and "A010" drops its partial
	 * segment to give "A01".
	 */
	@Override
	public String getUpCode(String code, CodeOption codeOption) {
		String upCode = null;
		if (code != null && !code.isEmpty() && codeOption != null) {
			int currentDepth = CodeOption.GetDepthOfCode(codeOption, code);
			if (currentDepth <= 1) {
				return upCode;
			}
			int ep = code.length();
			int remain = (ep - codeOption.getBase().length()) % codeOption.getDigit();
			if (remain > 0) {
				ep -= remain;
			} else {
				ep -= codeOption.getDigit();
			}
			upCode = code.substring(0, ep);
		}
		return upCode;
	}

	/**
	 * Example with base "A", digit 2 and step 1: TYPE_SAME on "A0102" keeps "A01" and bumps "02"
	 * to give "A0103"; TYPE_DOWN on "A01" appends the step as a new segment, giving "A0101". Null
	 * comes back when the value would exceed getMaxSlice, when TYPE_SAME is asked at level 0, when
	 * TYPE_DOWN is at the configured depth, or for any other type.
	 */
	@Override
	public String getNextCode(String code, int type, CodeOption codeOption) {
		String nextCode = null;
		StringBuilder sb = null;
		if (code != null && codeOption != null) {
			int currentDepth = CodeOption.GetDepthOfCode(codeOption, code);
			if (currentDepth < 0) {
				return nextCode;
			}
			int digit = codeOption.getDigit();
			int step = codeOption.getStep();
			String base = codeOption.getBase();
			if (digit > 0 && step >0 &&  code.startsWith(base)) {
				sb = new StringBuilder();
				if (type == TYPE_SAME && currentDepth>0) {
					int endIndex = base.length()+(currentDepth-1) * digit;
					sb.append(code.substring(0, endIndex));
					// Math.min lets a partial last segment be read as it stands.
					String middleCodeSegment = code.substring(endIndex, Math.min(endIndex+digit, code.length()));
					int num = DataUtility.StringToInt(middleCodeSegment) + step;
					if (num > codeOption.getMaxSlice()) {
						return null;
					}
					sb.append(DataUtility.IntToString(num, digit));
				} else if (type == TYPE_DOWN && currentDepth<codeOption.getDepth()) {
					int endIndex = base.length()+(currentDepth) * digit;
					sb.append(code.substring(0, endIndex));
					int num = step;
					if (num > codeOption.getMaxSlice()) {
						return null;
					}
					sb.append(DataUtility.IntToString(num, digit));
				} else {
					sb = null;
				}
			}
		}
		if (sb != null) {
			nextCode = sb.toString();
		}
		return nextCode;
	}
	/**
	 * Example with base "A", digit 2 and code "A0102": TYPE_SAME gives pattern "A01__" and second
	 * value "A0100", and TYPE_DOWN gives "A0102__" and "A010200". TYPE_ALL_DOWN gives "A0102%"
	 * plus the code itself, while TYPE_ALL adds only the pattern.
	 */
	@Override
	public Condition getCodeCondition(String codeField, String code, int type, CodeOption codeOption) {
		Condition condition = null;
		if (codeField != null && code != null && codeOption != null) {
			if (type < TYPE_SAME || type > TYPE_ALL) {
				return null;
			}
			int currentDepth = CodeOption.GetDepthOfCode(codeOption, code);
			if (currentDepth < 0) {
				return null;
			}
			int depth = codeOption.getDepth();
			int digit = codeOption.getDigit();
			String base = codeOption.getBase();
			if (depth > 0 && digit >0 &&  code.startsWith(base)) {
				String like = null;
				if (type == TYPE_SAME) {
					if (currentDepth < 1) {
						return null;
					}
					like = getSameCodeLike(code, base,digit, currentDepth);
				} else if (type == TYPE_DOWN) {
					if (currentDepth > depth ) {
						return null;
					}
					like = getDownCodeLike(code, base,digit, currentDepth);
				} else if (type == TYPE_ALL_DOWN || type == TYPE_ALL ) {
					if (currentDepth > depth) {
						return null;
					}
					like = getAllDownCodeLike(code, base,digit, currentDepth);
				}
				if (like != null) {
					condition = new Condition();
					condition.add(codeField, like, 9);
					if (type == TYPE_SAME || type == TYPE_DOWN) {
						String co = like.substring(base.length()).replaceAll("_", "0");
						condition.add(codeField, base+co, 10);
					} else if (type == TYPE_ALL_DOWN) {
						condition.add(codeField, code, 10);
					}
					
				}
				
			}
		}
		return condition;
	}
	private String getSameCodeLike(String code, String base, int digit, int currentDepth) {
		StringBuilder sb = null;
		if (digit > 0 && currentDepth >= 1) {
			sb = new StringBuilder();
			sb.append(base);
			code = code.substring(base.length());
			sb.append(code.substring(0, (currentDepth-1)* digit));
			for (int i=0;i<digit; i++) {
				sb.append("_");
			}
			return sb.toString();
		}
		return null;
	}
	private String getDownCodeLike(String code, String base, int digit, int currentDepth) {
		StringBuilder sb = null;
		if (digit > 0 && currentDepth >= 0) {
			sb = new StringBuilder();
			sb.append(base);
			code = code.substring(base.length());
			// Math.min covers a partial last segment: "A010" at level 2 with digit 2 keeps all of
			// "010", giving "A010__".
			sb.append(code.substring(0, Math.min(currentDepth* digit, code.length())));
			for (int i=0;i<digit; i++) {
				sb.append("_");
			}
			return sb.toString();
		}
		return null;
	}
	private String getAllDownCodeLike(String code, String base, int digit, int currentDepth) {
		StringBuilder sb = null;
		if (digit > 0 && currentDepth >= 0) {
			sb = new StringBuilder();
			sb.append(base);
			code = code.substring(base.length());
			sb.append(code.substring(0, Math.min(currentDepth* digit, code.length())));
			sb.append("%");
			return sb.toString();
		}
		return null;
	}
}
