package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.object.code.CodeOperation;
import net.milalin.object.code.CodeOperationFactory;
import net.milalin.object.code.CodeOption;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * TOP for the object which contains tree structure. When a command with those parameters will be called, the code for
 * the target record may be computed by this class
 * 
 */
public abstract class CodeStructureOp extends ObjectOp {

	public static final String KEY_SHOW_TREE = "show-tree";
	public static final String KEY_READ_DOWN = "read-down";
	public static final String KEY_READ_ALL_DOWN = "read-all-down";
	public static final String KEY_ADD_SAME = "add-same";
	public static final String KEY_ADD_DOWN = "add-down";
	public static final String KEY_REFERENCE_CODE = "reference-code";

	/**
	 * The value used to search children of the current node in multi tree
	 */
	protected String referenceCode;

	/**
	 * The setting for the tree
	 */
	protected CodeOption codeOption;

	public CodeStructureOp(Host host) {
		super(host);
	}

	public CodeStructureOp(String tokenCode, String clientIp,
			MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}

	public CodeStructureOp(String tokenCode, String clientIp,
			StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	@Override
	public ObjectStructure getStructure(StringHash info) {
		// Every structure built for this op is a CodeStructure.
		return getCodeStructure(info);
	}

	public abstract CodeStructure getCodeStructure(StringHash info);

	/**
	 * Get the initial information for a new record, with the initial code
	 * filled in the code field
	 * 
	 * @return The initial information
	 */
	@Override
	public StringHash getInitInfo() {
		StringHash initInfo = super.getInitInfo();

		if (initInfo != null) {
			// The code field is filled only when an initial code could be computed. Otherwise the
			// inherited info is left as it is.
			String initCode = CodeStructure.GetInitCode(getHost(),
					getObject(), this);
			if (initCode != null) {
				initInfo.put(getCodeField(), initCode);
			}
		}

		return initInfo;
	}

	/**
	 * Get the filter to search list or get info for correct
	 * 
	 * @param referenceCode
	 *            The current code as a prefix to search the data under it
	 * @param codeOption
	 *            The option to describe the format of the code
	 * @return The filter to exclude the data not to be showed in the given
	 *         mode; the mode is 1: add same; 2: read down or add down; 3: read
	 *         all down; 0: others
	 */
	protected Condition getCodeCondition(String referenceCode,
			CodeOption codeOption) {
		Condition condition = null;
		CodeOperation codeOperation = CodeOperationFactory
				.GetCodeOperation(codeOption);
		// Without a reference code no filter is built, which also leaves GetInitCode without an
		// initial code.
		if (referenceCode == null || codeOperation == null || codeOption == null) {
			return condition;
		}

		// Later checks override earlier ones, so the precedence is add-down, add-same,
		// read-all-down, read-down. With none of them set, the type is 0.
		int type = 0;
		if (isReadDown()) {
			type = 2;
		}
		if (isReadAllDown()) {
			type = 3;
		}
		if (isAddSame()) {
			type = 1;
		}
		if (isAddDown()) {
			type = 2;
		}

		// Get the condition to the filter the records related to the reference
		// code
		condition = codeOperation.getCodeCondition(getCodeField(),
				referenceCode, type, codeOption);

		return condition;
	}

	/**
	 * Override the method to add more condition for tree structure
	 */
	@Override
	protected Condition getObjectCondition(TObject tobject, StringHash para) {
		Condition condition = super.getObjectCondition(tobject, para);

		// Display record by level, if flag show-tree is set.
		if (condition != null && "list".equals(getCommandName())) {
			boolean showTree = DataUtility.StringToBoolean(para
					.get(KEY_SHOW_TREE));

			if (showTree) {
				// get code option
				CodeOption codeOption = getCodeOption();

				// 1. Get reference coding
				String referenceCode = getReferenceCode();

				if (codeOption != null && referenceCode != null) {
					Condition cond = getCodeCondition(referenceCode,
							codeOption);
					if (cond != null) {
						condition.add(cond);
					}
				}
			}
		}

		return condition;
	}

	/**
	 * Return setting for the multi tree
	 * 
	 * @return the tree
	 */
	protected CodeOption getCodeOption() {
		// Get code option
		if (codeOption == null) {
			String base = null;
			int digit = 0;
			int step = 0;
			String treeName = null;
			// Built once and cached. Without an auto value, null is returned and the next call
			// reads the settings again.
			AutoValue av = getObject().getAutoValue(getCodeField());
			if (av != null) {
				base = av.getBase();
				digit = av.getDigit();
				step = av.getStep();
				treeName = av.getTreeName();
				// Read the maxlength of the CodeField
				int codeFieldMaxlength = 0;
				Property p = getObject().getProperty(getCodeField());
				if (p != null) {
					codeFieldMaxlength = p.getMaxlength();
				}
				int maxDepth = 0;
				int depth = 0;
				if (digit > 0 && codeFieldMaxlength > digit) {
					// This is the same depth rule as in CodeStructure.getCodeOption: the number of
					// levels that fit after the base.
					depth = maxDepth = (codeFieldMaxlength
							- (base == null ? 0 : base.length())) / digit;
				} else {
					maxDepth = 1;
					depth = 1;
				}
				codeOption = new CodeOption(base, maxDepth, depth, digit, step,
						treeName);
			}
		}
		return codeOption;
	}

	/**
	 * Get the code for some command, like list with reference to search tree
	 * 
	 * @return the reference code
	 */
	protected String getReferenceCode() {
		if (referenceCode == null) {
			String code = getParameterValue(KEY_REFERENCE_CODE);
			CodeOption co = getCodeOption();
			if (code != null && co != null) {
				String base = co.getBase();
				int baseLen = 0;
				if (base != null) {
					baseLen = base.length();
				}
				// A reference code shorter than the base is ignored: with base "01", "0" is
				// dropped and "0102" is kept. An accepted code is cached for later calls.
				if (code.length() >= baseLen) {
					referenceCode = code;
				}
			}
		}
		return referenceCode;
	}

	/**
	 * The structure object may have unique code, which may be used to get the
	 * object id. When the object can not be gotten by the object id, the object
	 * id may be get by the code.
	 * 
	 * @return The id of the unique object
	 */
	@Override
	public long getObjectId() {
		if (objectId != 0)
			return objectId;

		// The order is the cached id, then the id from the inherited lookup, then a search by the
		// code parameter.
		objectId = super.getObjectId();
		if (objectId != 0)
			return objectId;

		// Get object id from code
		String codeField = getCodeField();
		if (codeField == null || codeField.isEmpty()) {
			return objectId;
		}
		String code = getParameterValue(getCodeField());
		if (code != null && !code.isEmpty()) {
			Condition condition = new Condition();
			condition.add(codeField, code);
			String ownerField = getOwnerField();
			// With an owner field, the code is matched only within that owner.
			if (ownerField != null && !ownerField.isEmpty()) {
				condition.add(ownerField, getParameterValue(ownerField));
			}
			condition.setCount(1);
			Object[] obs = getHost().search(getObject(), condition);
			if (obs != null && obs.length > 0 && obs[0] != null) {
				// The found record is also kept in objectInfo. 0 is returned when nothing matches.
				objectInfo = (StringHash) obs[0];
				objectId = DataUtility.StringToLong(objectInfo.get(getObject()
						.getIdentity()));
			}
		}
		return objectId;
	}

	public String getCodeField() {
		TObject tobject = getObject();
		if (tobject != null) {
			return tobject.getCodeIdentity();
		}
		return null;
	}

	public String getOwnerField() {
		TObject tobject = getObject();
		if (tobject != null) {
			return tobject.getOwnerIdentity();
		}
		return null;
	}

	/**
	 * @return the readDown
	 */
	protected boolean isReadDown() {
		return DataUtility.StringToBoolean(getParameterValue(KEY_READ_DOWN));
	}

	/**
	 * @return the readAllDown
	 */
	protected boolean isReadAllDown() {
		return DataUtility
				.StringToBoolean(getParameterValue(KEY_READ_ALL_DOWN));
	}

	/**
	 * @return the addSame
	 */
	protected boolean isAddSame() {
		return DataUtility.StringToBoolean(getParameterValue(KEY_ADD_SAME));
	}

	/**
	 * @return the addDown
	 */
	protected boolean isAddDown() {
		return DataUtility.StringToBoolean(getParameterValue(KEY_ADD_DOWN));
	}
}
