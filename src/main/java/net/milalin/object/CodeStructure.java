package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.object.code.CodeOperation;
import net.milalin.object.code.CodeOperationFactory;
import net.milalin.object.code.CodeOption;
import net.milalin.system.Host;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * The Structure for object which contains tree structure. If an object is used
 * in tree mode, it should inherit from this structure
 * 
 */
public abstract class CodeStructure extends ObjectStructure {

	/**
	 * The options of the code, such as base, digit and step
	 */
	protected CodeOption codeOption;

	public CodeStructure() {
		super();
	}

	public CodeStructure(StringHash info) {
		super(info);
	}

	/**
	 * Get the field name to store the code for the object
	 * 
	 * @return The name of the field; null means no code used
	 */
	public abstract String getCodeField();

	/**
	 * Get the code of the object, which is stored in the codeIdentity field in
	 * the object info
	 * 
	 * @return The value of the code stored in the object
	 */
	public String getCodeValue() {
		return super.getCode();
	}

	/**
	 * Get the first code for a new node. The code is computed from the max (or
	 * min) code of this object that satisfies the code condition.
	 * 
	 * @param host
	 *            The host to search the data to get the last code
	 * @param tobject
	 *            The information about he fields and behavior of the object
	 * @param op
	 *            The CodeStructureOp which supplies the code field, the code
	 *            option and the reference code
	 * @return The code for the new node
	 */
	public static String GetInitCode(Host host, TObject tobject,
			CodeStructureOp op) {
		String code = null;
		if (host == null || !host.isAlive() || tobject == null) {
			return code;
		}
		String codeField = op.getCodeField();
		CodeOption codeOption = op.getCodeOption();
		if (codeField == null || codeOption == null) {
			return null;
		}

		// If the root has code, its up code can not be top level so that
		// reference code is used
		String referenceCode = op.getReferenceCode();
		// Get the condition for the new initial code should satisfy the
		// condition to seperate the new record from others
		Condition condition = op.getCodeCondition(referenceCode, codeOption);

		// With the condition from CodeStructureOp.getCodeCondition, which is null without a
		// reference code, a new node gets an initial code only when a reference code is present.
		if (condition != null) {
			StringBuilder select = new StringBuilder();
			// Read the max or min code from the database
			select.append(codeOption.getStep() > 0 ? "MAX" : "MIN");
			select.append("(").append(codeField).append(")");
			condition.setSelect(select.toString());
			String limitCode = host.getDedicatedValue(tobject, codeField, null,
					condition);

			// 1: the last code in the database; 2: the root code
			int type = 1;
			if (limitCode == null) {
				// If referenceCode is not accurate, the result is null.
				// When the codeValue is specify and not accurate, it should
				// can be used as the beginning code of the subtree. So, to
				// used this value as root
				limitCode = referenceCode != null ? referenceCode : codeOption
						.getBase();
				type = 2;
			}

			CodeOperation codeOperation = CodeOperationFactory
					.GetCodeOperation(codeOption);
			if (codeOperation != null) {
				// Compute the actual initial code by the limit code
				code = codeOperation.getNextCode(limitCode, type, codeOption);
			}
		}

		return code;
	}

	/**
	 * Get the information of the up node if the current node has up node.
	 * 
	 * @param host
	 *            The host to call the search method to get the upper data.
	 * @return The upper node object information
	 */
	public StringHash getUp(Host host) {
		StringHash info = null;
		String codeValue = getCodeValue();
		// Without code there is no up node
		if (codeValue == null || codeValue.length() < 1) {
			return info;
		}

		if (host == null || !host.isAlive()) {
			return info;
		}
		TObject tobject = host.getObject(getObjectName());
		if (tobject == null) {
			return info;
		}

		String upCode = null;
		CodeOption codeOption = getCodeOption(host);
		if (codeOption != null) {
			CodeOperation codeOperation = CodeOperationFactory
					.GetCodeOperation(codeOption);
			if (codeOperation != null) {
				// Compute the up code value by the current code
				upCode = codeOperation.getUpCode(codeValue, codeOption);
			}
		}

		if (upCode != null && !upCode.isEmpty()) {
			// The valid upper code value
			Condition condition = new Condition();
			// Get the up code to search
			condition.add(getCodeField(), upCode);
			// One record is enough, and ordering by the code field makes the choice repeatable.
			condition.setCount(1);
			// Set order to get sequence
			condition.setOrder(getCodeField());

			// Get the possible uppers
			Object[] obs = host.search(tobject, condition);
			if (obs != null && obs.length > 0) {
				// There might be more upper node in some conditions,
				// but only the first one is used at present
				for (int i = 0; i < obs.length; i++) {
					info = (StringHash) obs[i];
					if (info != null)
						break;
				}
			}
		}

		return info;
	}

	/**
	 * Get the CodeOption of the object, which includes the base, the depth,
	 * the digit, the step and the tree name of the code
	 * 
	 * @param host
	 *            The host to get the object information
	 * @return The option of the code
	 */
	protected CodeOption getCodeOption(Host host) {
		// Built once and cached. While the host, object or auto value is missing, null is returned
		// and the next call tries again.
		if (codeOption == null) {
			if (host == null || !host.isAlive()) {
				return codeOption;
			}
			TObject tobject = host.getObject(getObjectName());
			if (tobject == null) {
				return codeOption;
			}

			AutoValue av = tobject.getAutoValue(getCodeField());
			if (av == null) {
				return codeOption;
			}

			String base = av.getBase();
			// The length of the basic value
			int digit = av.getDigit();
			int step = av.getStep();
			String tree = av.getTreeName();
			// Read the maxlength of the CodeField
			int codeFieldMaxlength = 0;
			Property p = tobject
					.getProperty(getCodeField());
			if (p != null) {
				codeFieldMaxlength = p.getMaxlength();
			}
			int maxDepth = 0;
			int depth = 0;
			if (digit > 0 && codeFieldMaxlength > digit) {
				// Counts the levels that fit in the field after the base. A maxlength of 12, base
				// "01" and digit 4 give (12 - 2) / 4 = 2, with the remainder dropped. A field no
				// longer than one level gives depth 1.
				depth = maxDepth = (codeFieldMaxlength - (base == null ? 0 : base.length())) / digit;
			} else {
				maxDepth = 1;
				depth = 1;
			}
			codeOption = new CodeOption(base, maxDepth, depth, digit, step,
					tree);
		}

		return codeOption;
	}

	/**
	 * Replace the last non-zero level of the code with the blank character,
	 * e.g. 00010002 becomes 0001____
	 * 
	 * @param sb
	 *            The current code
	 * @param digit
	 *            How many code is one layer
	 * @param blankChar
	 *            The character that indicates the blank code
	 * @param len
	 *            The length of the tail of the code to check
	 * @return The code with its last non-zero level replaced by blanks
	 */
	public static StringBuilder GetUpString(StringBuilder sb, int digit,
			char blankChar, int len) {
		// A len of 0 or less starts with one level of digit characters at the tail.
		if (len <= 0)
			len = digit;

		String sub = null;
		if (sb != null) {
			if (sb.length() < len) {
				for (int i = sb.length(); i < len; i++) {
					sb.insert(0, '0');
				}
			} else if (sb.length() <= len) {
				// A code no longer than the tail being examined is returned unchanged.
				return sb;
			} else {
				sub = sb.substring(sb.length() - len);
			}
		}

		if (sub != null) {
			// Everything from the last non-zero level onward is blanked. With digit 4,
			// 000100020000 has tail 0000, so the tail grows to 00020000, which is non-zero, giving
			// 0001________.
			if (DataUtility.StringToInt(sub) != 0) {
				sb = new StringBuilder(sb.substring(0, sb.length() - len));
				// Add the basic code to construct the lowest layer of the
				// specify tree
				for (int i = 0; i < len; i++) {
					sb.append(blankChar);
				}
			} else {
				// When there is more blank in the level-layer, find the next
				// code
				sb = GetUpString(sb, digit, blankChar, len + digit);
			}
		}

		return sb;
	}

	/**
	 * Search the lower data by the given code
	 * 
	 * @param host
	 *            The host to call the search method
	 * @param tobject
	 *            The information of object
	 * @param codeField
	 *            The code field in the tree
	 * @param codeValue
	 *            The code by which to search sub-tree
	 * @param order
	 *            The order which to sort the result
	 * @param skip
	 *            How many record to skip before read
	 * @param count
	 *            How many record to be read
	 * @return The result of all the lowers of the give code, the element of
	 *         which is instance of StringHash
	 */
	public static Object[] GetDown(Host host, TObject tobject,
			String codeField, String codeValue, String order, int skip,
			int count) {
		Object[] obs = null;
		if (codeValue == null) {
			codeValue = "";
		}
		if (order == null) {
			order = codeField;
		}
		if (host == null || tobject == null) {
			return obs;
		}

		// 1.2 The digit of the basic code
		int digit = 4;
		// The digit falls back to 4 when the auto value gives none.
		AutoValue autoValue = tobject.getAutoValue(
				codeField);
		if (autoValue != null && autoValue.getDigit() > 0) {
			digit = autoValue.getDigit();
		}

		// 2. The compuation is normal if the length of the code is greater than
		// the one level code(digit)
		if (codeValue.length() > digit) {
			// Only codes longer than one level are searched; a first-level or empty code gives
			// null. The like conversion runs before the blanks are added, so the '_' characters
			// inserted below are not altered by it.
			codeValue = Condition.GetLikeValue(codeValue, host);

			// 2.1 The up code with basic character
			StringBuilder sb = CodeStructure.GetUpString(new StringBuilder(
					codeValue), digit, '_', 0);

			// 2.2 Get all the lower information
			Condition condition = new Condition();
			condition.add(codeField, sb.toString(), 9);
			condition.setOrder(order);
			condition.setSkip(skip);
			condition.setCount(count);

			// 2.3 Get the possible lower
			obs = host.search(tobject, condition);
		}

		return obs;
	}

	/**
	 * Get the top level of the tree to list by the pattern of the first level
	 * code
	 * 
	 * @param host
	 *            The host to call method
	 * @param tobject
	 *            The information of object
	 * @param codeField
	 *            The code field in the tree
	 * @param condition
	 *            The basic condition to search record of all top level
	 * @return The records of the top level, the code of which matches the
	 *         pattern of the first level, such as: 0001__
	 */
	public static Object[] getFirstClass(Host host, TObject tobject,
			String codeField, Condition condition) {
		Object[] obs = null;
		if (host == null || tobject == null) {
			return obs;
		}

		// Get the code pattern of first level
		String fs = GetFirstClassString(host, tobject, codeField);

		// Search the data from the same code tree
		condition.add(codeField, fs, 9);
		// The caller's condition is changed in place: the first-level pattern is added above and
		// the order here. It must not be null.
		condition.setOrder(codeField);
		obs = host.search(tobject, condition);

		return obs;
	}

	/**
	 * Get the code pattern of the level 1 of the tree
	 * 
	 * @param host
	 *            The host to call method
	 * @param tobject
	 *            The information of object
	 * @param codeField
	 *            The code field in the tree
	 * @return The code pattern with deep 1
	 */
	public static String GetFirstClassString(Host host, TObject tobject,
			String codeField) {
		StringBuilder sb = new StringBuilder();
		// An empty pattern is returned when the host is down or the object is missing.
		if (host == null || !host.isAlive() || tobject == null) {
			return sb.toString();
		}

		String base = null;
		// By default basic code length is 4
		int digit = 4;
		// Read the digit of the basic code from the auto value if it exists
		AutoValue av = tobject.getAutoValue(codeField);
		if (av != null) {
			base = av.getBase();
			if (av.getDigit() > 0) {
				digit = av.getDigit();
			}
		}

		// Get the max length of the code
		String maxs = host.getMaxValue(tobject,
				new StringBuilder("length(alltrim(").append(codeField)
						.append("))").toString(), base);
		// len is the longest trimmed code among the stored records, as returned by getMaxValue.
		int len = DataUtility.StringToInt(maxs);
		if (base != null) {
			sb.append(base);
		}
		// The pattern is the base, one level of blanks, then zeros for the rest. A null base,
		// digit 4 and len 8 give ____0000. With len 0, only the base is returned.
		if (len > 0) {
			for (int i = 0; i < digit; i++)
				sb.append('_');
			for (int i = 0; i < len - digit - (base != null ? base.length() : 0); i++)
				sb.append('0');
		}

		return sb.toString();
	}
}
