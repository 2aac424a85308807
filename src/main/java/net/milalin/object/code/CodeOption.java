/*
 * Describes a code scheme of a fixed base prefix followed by up to depth segments, each digit
 * characters wide, laid out as a plain or dewey tree. The constructor clamps each setting, turning
 * out-of-range values into 0 and unknown tree names into "default". Derived sizes are computed on
 * first use and cached. GetDepthOfCode reads a code back against these settings, and the code
 * operations rely on it to place a code in the tree.
 */
package net.milalin.object.code;

import net.milalin.util.DataUtility;

public class CodeOption {
	private static final String TREE_DEFAULT = "default";
	private static final String TREE_DEWEY = "dewey";
	private String base;
	private int maxDepth;
	private int depth;
	private int currentDepth;
	private int digit;
	private int maxSlice;
	private int step;
	private String tree;
	private int maxCodeLength;
	private int codeLength;

	/**
	 * Order matters: setDepth checks against maxDepth and setStep derives its limit from digit, so
	 * both must already be set.
	 */
	public CodeOption(String base, int maxDepth, int depth, int digit, int step, String tree) {
		setBase(base);
		setMaxDepth(maxDepth);
		setDepth(depth);
		setDigit(digit);
		setStep(step);
		setTree(tree);
		currentDepth = 0;
		maxSlice = 0;
		maxCodeLength = 0;
		codeLength = 0;
	}
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = (base != null) ? base : "";
	}
	public int getMaxDepth() {
		return maxDepth;
	}
	private void setMaxDepth(int maxDepth) {
		this.maxDepth = (maxDepth > 0) ? maxDepth : 0;
	}
	public int getDepth() {
		return depth;
	}
	private void setDepth(int depth) {
		this.depth = (depth > 0 && depth<=getMaxDepth()) ? depth : 0;
	}
	public int getCurrentDepth() {
		return currentDepth;
	}
	public void setCurrentDepth(int currentDepth) {
		this.currentDepth = (currentDepth> 0 && currentDepth<=getDepth()) ? currentDepth : 0;
	}
	public int getDigit() {
		return digit;
	}
	private void setDigit(int digit) {
		this.digit = (digit > 0) ? digit : 0;
	}
	/**
	 * Example: digit 3 builds "999" and caches 999; digit 0, or a width too large for int, fails
	 * to parse and gives 0, which is recomputed on every call.
	 */
	public int getMaxSlice() {
		if (maxSlice <= 0) {
			String v = "";
			for (int i=0; i<digit; i++) {
				v += "9";
			}
			try {
				maxSlice = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				maxSlice = 0;
			}
		}
		return maxSlice;
	}
	public int getStep() {
		return step;
	}
	/**
	 * The limit is 2 followed by digit-1 zeros, so for digit 3 step must be 1 to 199; any other
	 * value becomes 0.
	 */
	private void setStep(int step) {
		String s = "";
		for (int i=0; i<getDigit(); i++) {
			s += (i==0) ? "2" : "0";
		}
		int maxSingleStep = DataUtility.StringToInt(s);
		this.step = (step>0 && step<maxSingleStep) ? step : 0;
		
	}
	public String getTree() {
		return tree;
	}
	private void setTree(String tree) {
		this.tree = (TREE_DEFAULT.equals(tree) || TREE_DEWEY.equals(tree)) ? tree : TREE_DEFAULT;
	}
	/**
	 * Example: depth 3, digit 2 and base "AB" give 8; once nonzero it is cached, so a later
	 * setBase does not change it.
	 */
	public int getMaxCodeLength() {
		if (maxCodeLength == 0) {
			maxCodeLength = getDepth() * getDigit() + getBase().length();
		}
		return maxCodeLength;
	}
	/**
	 * Also cached once nonzero, so later setCurrentDepth or setBase calls don't affect it.
	 */
	public int getCodeLength() {
		if (codeLength == 0) {
			if (TREE_DEWEY.equals(getTree())) {
				codeLength = getMaxCodeLength();
			} else {
				codeLength = getCurrentDepth() * getDigit()  + getBase().length();
			}
		}
		return codeLength;
	}
	/**
	 * Returns -1 for null arguments, an empty dewey code, digit 0, a code not starting with base,
	 * or a length outside the range from base length to max code length. Dewey example with base
	 * "", digit 2 and depth 3: "010200" gives 2. Default rounds a partial segment up: with base
	 * "A" and digit 2, "A010" gives 2.
	 */
	public static int GetDepthOfCode(CodeOption opt, String code) {
		int dp = -1;
		if (opt != null && code != null) 	{
			if (TREE_DEWEY.equals(opt.getTree()) && code.isEmpty()) {
				;
			} else {
				if (opt.getDigit() > 0 && code.length()>=opt.getBase().length() && code.length() <=opt.getMaxCodeLength() && code.startsWith(opt.getBase())) {
					if (code.startsWith(opt.getBase())) {
						code = code.substring(opt.getBase().length());
					}
					dp = 0;
					if (opt.getTree().equals(TREE_DEWEY)) {
						// Count segments until the first all-zero segment
						String prefix = DataUtility.IntToString(0, opt.getDigit());
						for (int toffset=0; toffset<code.length(); toffset += opt.getDigit()) {
							if (!code.startsWith(prefix, toffset)) {
								dp++;
							} else {
								break;
							}
						}
					} else if (opt.getTree().equals(TREE_DEFAULT)) {
						dp = (code.length() + opt.getDigit() - 1) / opt.getDigit();
					}
				} 
			}
		}
		return dp;
	}
}
