/*
 * A Result that carries an object name plus two arrays. SystemRemoting fills names with language
 * codes and shows with their labels at matching indexes.
 */
package net.milalin.remoting;

public class ShowResult extends Result {
	private String objectName;
	private String[] names;
	private String[] shows;

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public String[] getNames() {
		return names;
	}

	public void setShows(String[] shows) {
		this.shows = shows;
	}

	public String[] getShows() {
		return shows;
	}
}
