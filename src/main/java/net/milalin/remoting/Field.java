/*
 * Describes one form field: its name, label, value, shown text, option lists, format code and
 * editable and not-null flags. toJSON sends only the value and show text to a login client and the
 * full description to any other caller. setInfo first resets most properties and then fills them
 * from the keys present in a JSONObject. The format, editable and not-null values travel as
 * strings in both directions.
 */
package net.milalin.remoting;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.milalin.object.JSONAvailable;

public class Field implements JSONAvailable {
	/**
	 * These are the values held by format; setInfo falls back to FORMAT_TEXTFIELD when the key is
	 * absent.
	 */
	public static final int FORMAT_TEXTFIELD = 0;
	public static final int FORMAT_PASSWORD = 1;
	public static final int FORMAT_BOOLEAN = 2;
	public static final int FORMAT_INETADDRESS = 4;
	public static final int FORMAT_DATETIME = 8;
	public static final int FORMAT_DATE = 9;
	public static final int FORMAT_TIME = 10;
	public static final int FORMAT_TEXTAREA = 11;
	public static final int FORMAT_SINGLE_SELECT = 16;
	public static final int FORMAT_SINGLE_SELECT_INPUT = 17;
	public static final int FORMAT_SINGLE_PULLDOWN = 18;
	public static final int FORMAT_SINGLE_PULLDOWN_INPUT = 20;
	public static final int FORMAT_MULTI_SELECT = 32;
	public static final int FORMAT_MULTI_SELECT_INPUT = 33;
	public static final int FORMAT_MULTI_SELECT_PULLDOWN = 34;
	public static final int FORMAT_MULTI_SELECT_PULLDOWN_INPUT = 36;
	public static final int FORMAT_FILE = 40;
	public static final int FORMAT_EXTERNAL_SELECT = 128;
	public static final int NOTNULL = 0;
	public static final String JSON_NAME = "name";
	public static final String JSON_DISPLAY = "display";
	public static final String JSON_VALUE = "value";
	public static final String JSON_SHOW = "show";
	public static final String JSON_SELECTS = "selects";
	public static final String JSON_SHOWS = "shows";
	public static final String JSON_FORMAT = "format";
	public static final String JSON_EDITABLE = "editable";
	public static final String JSON_NOTNULL = "notnull";
	private String name;
	private String display;
	private String value;
	private String show;
	private String[] selects;
	private String[] shows;
	private int format;
	private boolean editable;
	private boolean notnull;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Falls back to the name and stores it in display, so a later setName does not change a label
	 * that was already read.
	 */
	public String getDisplay() {
		if (display == null) {
			display = name;
		}
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Numeric values are stored as decimal strings, so 42 becomes "42".
	 */
	public void setValue(long value) {
		this.value = value + "";
	}

	public void setValue(int value) {
		this.value = value + "";
	}

	/**
	 * A boolean is stored as "1" for true or "0" for false.
	 */
	public void setValue(boolean on) {
		if (on) {
			this.value = "1";
		} else {
			this.value = "0";
		}
	}

	/**
	 * A null show is replaced by "" and kept, so getShow never returns null.
	 */
	public String getShow() {
		if (show == null){
			show = "";
		}
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public String[] getSelects() {
		return selects;
	}

	public void setSelects(String[] selects) {
		this.selects = selects;
	}

	public String[] getShows() {
		return shows;
	}

	public void setShows(String[] shows) {
		this.shows = shows;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public boolean isNotNull() {
		return notnull;
	}

	public void setNotNull(boolean notnull) {
		this.notnull = notnull;
	}

	public JSONObject toJSON(boolean loginClient) {
		JSONObject json = new JSONObject();
		String s = null;
		// The value key is written only when it is non-null; the show key is always written
		// because getShow never returns null.
		if ((s = this.getValue()) != null)
			json.element(Field.JSON_VALUE, s);
		if ((s = this.getShow()) != null)
			json.element(Field.JSON_SHOW, s);
		// A login client gets only the value and show; everything below is sent to other callers.
		if (!loginClient) {
			// A null or empty name is sent as a single space, so the name key is always present.
			if ((s = getName()) == null || s.isEmpty())
				s = " ";
			json.element(Field.JSON_NAME, s);
			if ((s = this.getDisplay()) != null)
				json.element(Field.JSON_DISPLAY, s);
			// Null entries are dropped, so {"a", null, "b"} is sent as ["a","b"]. A null or empty
			// array omits the key.
			String st[] = getSelects();
			if (st != null && st.length > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (String n : st) {
					if (n != null)
						list.add(n);
				}
				json.element(Field.JSON_SELECTS, list);
			}
			st = getShows();
			if (st != null && st.length > 0) {
				ArrayList<String> list = new ArrayList<String>();
				for (String n : st) {
					if (n != null)
						list.add(n);
				}
				json.element(Field.JSON_SHOWS, list);
			}
			// These are sent as strings, so format 16 becomes "16" and true becomes "true";
			// setInfo reads them back with getInt and getBoolean.
			json.element(Field.JSON_FORMAT, getFormat() + "");
			json.element(Field.JSON_EDITABLE, isEditable() + "");
			json.element(Field.JSON_NOTNULL, isNotNull() + "");
		}
		return json;
	}

	public void setInfo(JSONObject json) {
		if (json == null)
			return;
		// Every property except notnull is reset, so an absent notnull key keeps its earlier
		// value.
		setName(null);
		setDisplay(null);
		setValue(null);
		setShow(null);
		setSelects(null);
		setShows(null);
		setFormat(FORMAT_TEXTFIELD);
		setEditable(false);
		if (json.containsKey(Field.JSON_NAME))
			setName(json.getString(Field.JSON_NAME));
		if (json.containsKey(Field.JSON_DISPLAY))
			setDisplay(json.getString(Field.JSON_DISPLAY));
		if (json.containsKey(Field.JSON_VALUE))
			setValue(json.getString(Field.JSON_VALUE));
		if (json.containsKey(Field.JSON_SHOW))
			setShow(json.getString(Field.JSON_SHOW));
		// A lone string becomes a one-element array. In a JSONArray, entries that are not strings
		// leave null at the same index, so ["a",1,"b"] becomes {"a",null,"b"}. Any other type sets
		// selects to null.
		if (json.containsKey(Field.JSON_SELECTS)) {
			String[] selects = null;
			Object object = json.get(Field.JSON_SELECTS);
			if (object instanceof String) {
				selects = new String[1];
				selects[0] = (String) object;
			} else if (object instanceof JSONArray) {
				JSONArray array = (JSONArray) object;
				selects = new String[array.size()];
				for (int i = 0; i < selects.length; i++) {
					Object obj = array.get(i);
					if (obj == null || !(obj instanceof String)) {
						continue;
					}
					String s = (String) obj;
					selects[i] = s;
				}
			}
			setSelects(selects);
		}
		// The show list follows the same rules as the selects above.
		if (json.containsKey(Field.JSON_SHOWS)) {
			String[] shows = null;
			Object object = json.get(Field.JSON_SHOWS);
			if (object instanceof String) {
				shows = new String[1];
				shows[0] = (String) object;
			} else if (object instanceof JSONArray) {
				JSONArray array = (JSONArray) object;
				shows = new String[array.size()];
				for (int i = 0; i < shows.length; i++) {
					Object obj = array.get(i);
					if (obj == null || !(obj instanceof String)) {
						continue;
					}
					String s = (String) obj;
					shows[i] = s;
				}
			}
			setShows(shows);
		}
		if (json.containsKey(Field.JSON_FORMAT))
			setFormat(json.getInt(Field.JSON_FORMAT));
		if (json.containsKey(Field.JSON_EDITABLE))
			setEditable(json.getBoolean(Field.JSON_EDITABLE));
		if (json.containsKey(Field.JSON_NOTNULL))
			setNotNull(json.getBoolean(Field.JSON_NOTNULL));
	}
}
