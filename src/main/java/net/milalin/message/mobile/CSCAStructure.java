/*
 * Extracts the service centre number from a CSCA reply text: the part between the first pair of
 * double quotes after the first colon.
 */
package net.milalin.message.mobile;

public class CSCAStructure {

	private String center;

	private void setCenter(String center) {
		this.center = center;
	}

	public String getCenter() {
		return this.center;
	}

	public static CSCAStructure GetCSCAStructure(String atCode) {
		CSCAStructure csca = null;
		if (atCode != null && atCode.length() > 0) {
			int index = atCode.indexOf(":");
			if (index >= 0) {
				if (atCode.length() >= index + 1) {
					atCode = atCode.substring(index + 1);
					String[] code = atCode.split("\"");
					// Example: +CSCA: "+100",145 splits into a leading space, +100 and ,145. A
					// reply that ends right after the closing quote yields only two parts and
					// returns null.
					if (code != null && code.length > 2 && code[1] != null) {
						csca = new CSCAStructure();
						csca.setCenter(code[1].trim());
					}
				}
			}
		}

		return csca;
	}
}
