/*
 * Picks the CodeOperation by tree name: "dewey" gives DeweyCodeOperation, and any other name,
 * including null, gives DefaultCodeOperation.
 */
package net.milalin.object.code;

import java.util.Objects;

public class CodeOperationFactory {
	private static final String NAME_DEWEY = "dewey";
	
	public final static CodeOperation GetCodeOperation(String name) {
		CodeOperation codeOperation = null;
		if (Objects.equals(name, NAME_DEWEY)) {
			codeOperation = new DeweyCodeOperation();
		} else {
			codeOperation = new DefaultCodeOperation();
		}
		return codeOperation;
	}
	/**
	 * A null codeOption yields null rather than a default operation.
	 */
	public final static CodeOperation GetCodeOperation(CodeOption codeOption) {
		CodeOperation codeOperation = null;
		if (codeOption != null) {
		codeOperation = GetCodeOperation(codeOption.getTree());
		}
		return codeOperation;
	}

}
