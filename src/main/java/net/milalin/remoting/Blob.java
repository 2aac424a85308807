/*
 * Holds one file's name, path, length and modification time and converts them to and from a
 * json-lib JSONObject under the four JSON_ keys. toJSON writes the name and path only when they
 * are non-null, but always writes the length and time. setInfo reads back only the keys present in
 * the object. The loginClient flag is accepted but does not change the output.
 */
package net.milalin.remoting;

import net.sf.json.JSONObject;
import net.milalin.object.JSONAvailable;

public class Blob implements JSONAvailable {
	public static final String JSON_FILENAME = "filename";
	public static final String JSON_PATH = "path";
	public static final String JSON_FILELENGTH = "filelength";
	public static final String JSON_MODIFYTIME = "modifyTime";
	private String fileName;
	private String path;
	private long length;
	private long modifyTime;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String filename) {
		this.fileName = filename;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String filepath) {
		this.path = filepath;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long filelength) {
		this.length = filelength;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long time) {
		this.modifyTime = time;
	}

	public JSONObject toJSON(boolean loginClient) {
		JSONObject json = new JSONObject();
		String s = null;
		if ((s = this.getFileName()) != null)
			json.element(Blob.JSON_FILENAME, s);
		if ((s = this.getPath()) != null)
			json.element(Blob.JSON_PATH, s);
		// Length and time are written as decimal strings, so a length of 1024 becomes "1024";
		// setInfo reads them back with getLong.
		json.element(Blob.JSON_FILELENGTH, this.getLength() + "");
		json.element(Blob.JSON_MODIFYTIME, this.getModifyTime() + "");
		return json;
	}

	public void setInfo(JSONObject json) {
		// A null object leaves every field unchanged.
		if (json == null)
			return;
		// The name, length and path are cleared first so that an absent key leaves null or 0. The
		// modify time is not cleared, so an absent key keeps its earlier value.
		setFileName(null);
		setLength(0);
		setPath(null);
		if (json.containsKey(Blob.JSON_FILENAME))
			setFileName(json.getString(Blob.JSON_FILENAME));
		if (json.containsKey(Blob.JSON_FILELENGTH))
			setLength(json.getLong(Blob.JSON_FILELENGTH));
		if (json.containsKey(Blob.JSON_PATH))
			setPath(json.getString(Blob.JSON_PATH));
		if (json.containsKey(Blob.JSON_MODIFYTIME))
			setModifyTime(json.getLong(Blob.JSON_MODIFYTIME));
	}
}
