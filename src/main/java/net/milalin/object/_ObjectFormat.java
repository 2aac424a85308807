/*
 * Turns property values held in a StringHash record into ViewStructure displays for reading and
 * editing, checks edited values, and builds search Conditions from request fields. getRead and
 * getEdit first run the verify* methods, which fill the choice list for locale, currency,
 * language, country, charset, time zone, boolean and object-type properties. They then pick a
 * display format code and hand the value to a formatter such as formatString, formatLong or
 * formatDouble. When a read value is missing, makeValue works it out from the property's value
 * expression: either a guarded field or two-field arithmetic, or a sum(...) aggregate fetched
 * through the host. getSearchViewStructure reads request fields into ViewStructures, and the
 * getSearchCondition overloads turn those into Condition clauses. The verify* methods change the
 * Property object they are given, so the enums and defaults they set stay on that caller-held
 * object.
 */
package net.milalin.object;

import java.util.Calendar;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.KEYDecoder;
import net.milalin.system.LocaleManager;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class _ObjectFormat extends ObjectFormat {
	/**
	 * Only JDK time zone IDs that start with this prefix become choices, and the text after the
	 * prefix becomes the stored value; for example "Etc/GMT+5" is shown as "Etc/GMT+5" and stored
	 * as "+5".
	 */
	final static String PREFIX_ZONE = "Etc/GMT";

	public _ObjectFormat(Host host) {
		super(host);
	}

	/**
	 * Passes a null condition, so any sum(...) expression evaluated for a missing value gets no
	 * extra index filter.
	 */
	@Override
	public ViewStructure getRead(TObject to, Property pro, StringHash info) {
		return getRead(to, pro, info, null);
	}

	/**
	 * A null expression gives null. Text starting with "sum" goes to the aggregate path, and
	 * anything else is treated as a field name, an optional guard, or two-field arithmetic.
	 */
	private String makeValue(TObject to, StringHash info, String def, Condition condition) {
		String value = null;
		if (def != null) {
			if (def.startsWith("sum")) {
				value = makeObjectSumValue(to, info, def, condition);
			} else {
				value = makeObjectValue(to, info, def);
			}
		}
		return value;
	}

	/**
	 * Combines at most two sum(...) terms with one operator and returns the result as Java double
	 * text. For example, "sum(a)+sum(b)" with sums 3 and 4 gives "7.0".
	 */
	private String makeObjectSumValue(TObject to, StringHash info, String value, Condition condition) {
		String vf = null;

		int sign = 0;
		int op = 0;
		// The operators are tried in the order +, -, *, / and only at index above zero, and only
		// the first one found splits the text. For "sum(a)+sum(b)-sum(c)", the back half is
		// "sum(b)-sum(c)", and getSumValue reads it only up to its first ")", so the "-sum(c)"
		// part plays no role.
		if (value.indexOf("+sum") > 0) {
			sign = 1;
			op = value.indexOf("+sum");
		} else if (value.indexOf("-sum") > 0) {
			sign = 2;
			op = value.indexOf("-sum");
		} else if (value.indexOf("*sum") > 0) {
			sign = 3;
			op = value.indexOf("*sum");
		} else if (value.indexOf("/sum") > 0) {
			sign = 4;
			op = value.indexOf("/sum");
		}

		String value_front = null;
		String value_back = null;
		if (sign > 0) {
			value_front = getSumValue(to, info, value.substring(0, op), condition);
			// op + 1 skips the operator character, so the back half starts with "sum(" as
			// getSumValue requires.
			value_back = getSumValue(to, info, value.substring(op + 1, value.length()), condition);
		} else {
			value_front = getSumValue(to, info, value, condition);
		}

		double d_front = DataUtility.StringToDouble(value_front);
		double d_back = DataUtility.StringToDouble(value_back);
		double dd = 0;

		if (sign == 0) {
			dd = d_front;
		} else if (sign == 1) {
			dd = d_front + d_back;
		} else if (sign == 2) {
			dd = d_front - d_back;
		} else if (sign == 3) {
			dd = d_front * d_back;
		} else if (sign == 4) {
			// Division happens only when both sums are positive; otherwise dd stays 0, so 10 / 0
			// and -10 / 2 both give "0.0".
			if (d_front > 0 && d_back > 0) {
				dd = d_front / d_back;
			}
		}
		vf = dd + "";
		return vf;
	}

	/**
	 * Parses "sum([filters]column)" and asks the host for SUM(column) under those filters. For
	 * example, "sum([status=1;owner=me.id]amount)" filters status = "1" and owner = the record's
	 * id field, then sums amount. Text not starting with "sum(" gives null.
	 */
	private String getSumValue(TObject to, StringHash info, String value, Condition indexcondition) {
		String vf = null;

		if (value.startsWith("sum(")) {
			// The text must contain ")" after "sum(", otherwise substring throws; everything after
			// the first ")" is discarded.
			value = value.substring(4, value.indexOf(")"));
			if (value != null && value.trim().length() > 0) {
				Condition condition = new Condition();
				// The filter block counts only when "]" comes after "["; the text after "]"
				// becomes the summed column. Without a valid block, the whole parenthesised text
				// is the column and no filters are added.
				int lv = value.indexOf("[");
				if (lv != -1) {
					int rv = value.indexOf("]");
					if (rv != -1 && rv > lv) {
						String temp = value.substring(lv + 1, rv);
						value = value.substring(rv + 1, value.length());
						// Filters are separated by ";", and each one becomes a separate clause on
						// the same Condition.
						StringTokenizer tok = new StringTokenizer(temp, ";");
						while (tok.hasMoreTokens()) {
							temp = tok.nextToken();
							int re = 0;
							String token = "=";
							// A filter with none of the four brace tokens is an equality with code
							// 0. The codes -2, 2, -1 and 1 passed to Condition.add stand for the
							// four brace tokens.
							if (temp.indexOf("{LESSEQUAL}") != -1) {
								re = -2;
								token = "{LESSEQUAL}";
							} else if (temp.indexOf("{GREATEQUAL}") != -1) {
								re = 2;
								token = "{GREATEQUAL}";
							} else if (temp.indexOf("{LESS}") != -1) {
								re = -1;
								token = "{LESS}";
							} else if (temp.indexOf("{GREAT}") != -1) {
								re = 1;
								token = "{GREAT}";
							}
							// StringTokenizer treats every character of the token as a delimiter,
							// not the whole token as one string, so a filter is kept only when
							// that split yields exactly two pieces, the key and the value.
							StringTokenizer st = new StringTokenizer(temp, token);
							if (st.countTokens() == 2) {
								String key = st.nextToken();
								String ov = st.nextToken();
								String nv = ov;
								if (nv != null) {
									// A value written as "me.field" is replaced by that field of
									// the current record, and "userid" by the logged-in user's id.
									// If info is null, the "me." prefix is stripped and the bare
									// field name is used as the value.
									if (nv.indexOf("me.") == 0) {
										nv = nv.substring(3, nv.length());
										if (info != null) {
											nv = info.get(nv);
										}
									} else if (nv.equals("userid")) {
										nv = host.getCredentials().getUserId()+"";
									}
								}
								condition.add(key, nv, re);
							}
						}
					}
				}
				// With an index condition and a record, the sum is limited to rows on one side of
				// the current record's value in the order column. It uses code 2 when descending
				// and -2 otherwise, the same codes {GREATEQUAL} and {LESSEQUAL} map to. The index
				// condition's own clauses are then merged in.
				if (indexcondition != null) {
					if (info != null) {
						String key = indexcondition.getOrder();
						String ov = info.get(key);
						if (ov != null) {
							boolean desc = indexcondition.getDesc();
							if (desc) {
								condition.add(key, ov, 2);
							} else {
								condition.add(key, ov, -2);
							}
						}
						condition.add(indexcondition);
					}
				}
				condition.setSelect("SUM(" + value + ")");
				// The host runs the query with the SUM(...) select and returns one value as text,
				// or null if it finds none.
				vf = getHost().getDedicatedValue(to, value, null, condition);
			}
		}
		return vf;
	}

	/**
	 * Evaluates an optional guard "[field=expected]" and then either a single field name or "a op
	 * b" over two fields of the record. For example, "[type=2]price*count" with type "2", price
	 * 2.5 as double and count 4 as int gives "10.0". If type is anything else, the result is null.
	 */
	private String makeObjectValue(TObject to, StringHash info, String value) {
		String vf = null;
		if (value != null) {
			int lv = value.indexOf("[");
			if (lv != -1) {
				int rv = value.indexOf("]");
				if (rv != -1 && rv > lv) {
					String temp = value.substring(lv + 1, rv);
					int eqstr = temp.indexOf("=");
					if (eqstr != -1) {
						String name = temp.substring(0, eqstr);
						String ov = temp.substring(eqstr + 1, temp.length());
						String nv = ov;
						if (nv != null) {
							// The same "me." and "userid" substitutions as in the sum filters
							// apply to the guard's expected value.
							if (nv.indexOf("me.") == 0) {
								nv = nv.substring(3, nv.length());
								if (info != null) {
									nv = info.get(nv);
								}
							} else if (nv.equals("userid")) {
								nv = host.getCredentials().getUserId()+"";
							}
						}
						// A record that lacks the guard field counts as a mismatch, and the method
						// returns null before any arithmetic.
						if (info != null) {
							String mv = info.get(name);
							if (mv == null || !mv.equals(nv)) {
								return vf;
							}
						}
						// The guard is removed only when it contains "="; a bracket block without
						// "=" stays part of the expression.
						value = value.substring(rv + 1, value.length());
					}
				}
			}
			int sign = 0;
			String token = null;
			// A sign at index 0 is not taken as an operator, so "-a" is looked up as a plain field
			// name. The operators are tried in the order +, -, *, /.
			if (value.indexOf("+") > 0) {
				sign = 1;
				token = "+";
			} else if (value.indexOf("-") > 0) {
				sign = 2;
				token = "-";
			} else if (value.indexOf("*") > 0) {
				sign = 3;
				token = "*";
			} else if (value.indexOf("/") > 0) {
				sign = 4;
				token = "/";
			}
			if (sign > 0) {
				// Exactly two operands are required; "a+b+c" splits into three tokens and leaves
				// vf null.
				StringTokenizer st = new StringTokenizer(value, token);
				if (st.countTokens() == 2) {
					String front = st.nextToken();
					String back = st.nextToken();
					// Both operands must be properties of the object; an unknown name gives null.
					Property tempfront = to.getProperty(front);
					Property tempback = to.getProperty(back);
					if (tempfront == null || tempback == null)
						return vf;
					String vfront = tempfront.getVariable();
					if (vfront == null)
						vfront = "string";
					String vback = tempback.getVariable();
					if (vback == null)
						vback = "string";
					// info is read without a null check here; on the getRead path it is never null
					// because getRead returns early when info is null.
					String value_front = info.get(front);
					String value_back = info.get(back);
					// If either operand is a string type, or has no type, the two field values are
					// joined as text whatever the operator; for example "ab" and "12" give "ab12".
					if (vfront.equalsIgnoreCase("string") || vback.equalsIgnoreCase("string")) {
						if (sign == 1) {
							vf = value_front + value_back;
						} else if (sign == 2) {
							vf = value_front + value_back;
						} else if (sign == 3) {
							vf = value_front + value_back;
						} else if (sign == 4) {
							vf = value_front + value_back;
						}
					} else {
						// If either operand is double or float, double arithmetic is used;
						// otherwise both sides go through long arithmetic.
						if (vfront.equalsIgnoreCase("double") || vfront.equalsIgnoreCase("float") || vback.equalsIgnoreCase("double") || vback.equalsIgnoreCase("float")) {
							double d_front = DataUtility.StringToDouble(value_front);
							double d_back = DataUtility.StringToDouble(value_back);
							double dd = 0;
							if (sign == 1) {
								dd = d_front + d_back;
							} else if (sign == 2) {
								dd = d_front - d_back;
							} else if (sign == 3) {
								dd = d_front * d_back;
							} else if (sign == 4) {
								if (d_front > 0 && d_back > 0) {
									dd = d_front / d_back;
								}
							}
							vf = dd + "";
						} else {
							long l_front = DataUtility.StringToLong(value_front);
							long l_back = DataUtility.StringToLong(value_back);
							long ll = 0;
							if (sign == 1) {
								ll = l_front + l_back;
							} else if (sign == 2) {
								ll = l_front - l_back;
							} else if (sign == 3) {
								ll = l_front * l_back;
							} else if (sign == 4) {
								// Long division truncates, so 7 / 2 gives "3". As in the double
								// branch, a non-positive operand leaves the result 0.
								if (l_front > 0 && l_back > 0) {
									ll = l_front / l_back;
								}
							}
							vf = ll + "";
						}
					}
				}
			} else {
				// With no operator, the whole expression is a field name read from the record.
				vf = info.get(value);
			}
		}
		return vf;
	}

	/**
	 * Builds the read-only view of one property. It returns null when the object, property or
	 * record is null, or when neither the record's identity value nor the property name is
	 * available. The view id is the numeric form of the property's stored value.
	 */
	@Override
	public ViewStructure getRead(TObject to, Property pro, StringHash info, Condition condition) {
		ViewStructure vs = null;
		if (to == null || pro == null || info == null)
			return vs;
		// oid serves only as a presence check; when the record has no identity value, the property
		// name stands in for it.
		String oid = info.get(to.getIdentity());
		if (oid == null) {
			oid = pro.getName();
		}
		if (oid == null)
			return vs;
		// pro.getValue() is used twice: first as the record key holding the stored value, then as
		// the expression given to makeValue when that key is absent. A plain field name therefore
		// works for both.
		String value = info.get(pro.getValue());
		String parse = pro.getParse();
		// For object-reference parses longer than "object" plus one character, the view is
		// labelled with the referenced object's name, or "Default" if none resolves, and the
		// record is not attached. Other properties are labelled with the owning object's name and
		// carry the record.
		if (IsParseObject(parse) && parse.length() > "object".length() + 1) {
			vs = new ViewStructure(DataUtility.StringToLong(value), pro.getName());
			String parto = GetParseObjectName(to, pro, info);
			if (parto == null || parto.length() == 0) {
				parto = "Default";
			}
			vs.setObjectName(parto);
		} else {
			vs = new ViewStructure(DataUtility.StringToLong(value), pro.getName());
			vs.setObjectName(to.getName());
			vs.setInfo(info);
		}
		
		// A property without a variable type is formatted as a string.
		String variable = pro.getVariable();
		if (variable == null) {
			variable = "string";
		}

		String format = pro.getReadFormat();

		// parse must be non-null from here on, since each equalsIgnoreCase call is made on it.
		// Each verify* method returns the property unchanged unless its own parse kind matches.
		// They run before getEnums below, so the choice lists exist when formatting starts.
		if (IsParseObjectType(parse)) {
			pro = verifyObjectTypeProperty(pro);
		}
		if (parse.equalsIgnoreCase("locale")) {
			pro = verifyLocaleProperty(pro);
		}
		if (parse.equalsIgnoreCase("currency")) {
			pro = verifyCurrencyProperty(pro);
		}
		if (parse.equalsIgnoreCase("language")) {
			pro = verifyLanguageProperty(pro);
		}
		if (parse.equalsIgnoreCase("country")) {
			pro = verifyCountryProperty(pro);
		}
		if (parse.equalsIgnoreCase("characterEncoding")) {
			pro = verifyCharsetProperty(pro);
		}
		if (parse.equalsIgnoreCase("timezone")) {
			pro = verifyTimeZoneProperty(pro);
		}
		if (parse.equalsIgnoreCase("boolean")) {
			pro = verifyBooleanProperty(pro);
		}
		
		// The expression is evaluated only when the record holds no value, and the caller's
		// condition is passed on to sum(...) expressions.
		if (value == null) {
			String def = pro.getValue();
			value = makeValue(to, info, def, condition);
		}

		// For choice-list parses, the read format picks display code 5 for "multiple" (the
		// default), 4 for "single" and 8 for anything else. Password, inetaddress and mac get 1,
		// 65 and 64, and every other parse gets 0.
		if (parse.equalsIgnoreCase("enum")
				|| parse.equalsIgnoreCase("characterEncoding")
				|| parse.equalsIgnoreCase("locale")
				|| parse.equalsIgnoreCase("language")
				|| parse.equalsIgnoreCase("country")
				|| parse.equalsIgnoreCase("currency")
				|| parse.equalsIgnoreCase("timezone")
				|| IsParseObjectType(parse)) {
			if(format == null) format = "multiple";
			if(format.equalsIgnoreCase("multiple")) {
				vs.setDisplayFormat(5);
			} else if(format.equalsIgnoreCase("single")) {
				vs.setDisplayFormat(4);
			} else {
				vs.setDisplayFormat(8);
			}
		} else if(parse.equalsIgnoreCase("password")) {
			vs.setDisplayFormat(1);
		} else if(parse.equalsIgnoreCase("inetaddress")) {
			vs.setDisplayFormat(65);
		} else if(parse.equalsIgnoreCase("mac")) {
			vs.setDisplayFormat(64);
		} else {
			vs.setDisplayFormat(0);
		}

		EnumValue[] attachValue = pro.getEnums();

		// Object references replace the code chosen above: the default format here is "select"
		// (code 6) instead of "multiple".
		if (IsParseObject(parse)) {
			if(format == null) format = "select";
			if(format.equalsIgnoreCase("multiple")) {
				vs.setDisplayFormat(5);
			} else if(format.equalsIgnoreCase("single")) {
				vs.setDisplayFormat(4);
			} else if(format.equalsIgnoreCase("select")) {
				vs.setDisplayFormat(6);
			} else {
				vs.setDisplayFormat(8);
			}
			// If no referenced object name resolves, the raw value is shown as both name and
			// content. Otherwise the referenced object's name-identity field supplies the display
			// text.
			String ptype = GetParseObjectName(to, pro, info);
			if (ptype == null) {
				vs.setName(value);
				vs.setContent(value);
			} else {
				String pro_display = null;

				TObject pto = getHost().getObject(ptype);
				if (pto != null) {
					pro_display = pto.getNameIdentity();
				}
				// getParseObjectShowName reads the display code set just above; code 5 makes it
				// treat the value as a ";"-separated list of ids, so the code must be set before
				// this call.
				String name = getParseObjectShowName(vs, parse, pro_display,pro.getIdentity(), value, to, info);
				if (name != null) {
					value = name;
				}
				vs = formatString(vs, pro.getName(), value, pro.getVariable(), parse, format, attachValue);
			}
		} else {
			// Blob content is the property's localized name, not the data, and the hint comes from
			// GetBlobHint. URL properties get the raw value as their hint.
			if (variable.equalsIgnoreCase("blob")) {
				String localName = pro.getLocaleName(super.localeManager);
				vs = formatBlob(vs, localName, parse, format);
				if(vs != null) vs.setHint(GetBlobHint(to, info));
			} else if(variable.equalsIgnoreCase("double")||variable.equalsIgnoreCase("float")) {
				vs = formatDouble(vs, pro.getName(), DataUtility.StringToDouble(value), parse, format);
			} else if(variable.equalsIgnoreCase("long")|| variable.equalsIgnoreCase("int")) {
				// Integer properties parsed as inetaddress are shown as dotted addresses; all
				// other integer properties go through formatLong.
				if (parse.equalsIgnoreCase("inetaddress")) {
					vs = formatInetAddress(vs, pro.getName(), value, parse, format, attachValue);
				} else {
					vs = formatLong(vs, pro.getName(), value, pro.getVariable(), parse, format, attachValue);
				}
			} else {
				if (parse.equalsIgnoreCase("mac")) {
					vs = formatMac(vs, pro.getName(), value, parse, format, attachValue);
				} else if(parse.equalsIgnoreCase("url")) {
					vs = formatUrl(vs, value, parse, format);
					if(vs != null) vs.setHint(value);
				} else {
					vs = formatString(vs, pro.getName(), value, pro.getVariable(), parse, format, attachValue);
				}
			}
		}
		return vs;
	}

	/**
	 * Fills the choices from the JDK's available time zone IDs that carry PREFIX_ZONE and turns
	 * off localization of the choice names. If no ID matches, the existing enums are left alone.
	 */
	@Override
	public Property verifyTimeZoneProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("timezone")) {
			return property;
		}
		property.setLocaleOff(true);
		String[] timezones = TimeZone.getAvailableIDs();
		if (timezones == null || timezones.length <= 0) {
			return property;
		}
		Vector<String> keys = new Vector<String>();
		Vector<String> values = new Vector<String>();
		for (int i = 0; i < timezones.length; i++) {
			String id = timezones[i];
			if (id != null && id.indexOf(_ObjectFormat.PREFIX_ZONE) == 0) {
				keys.add(id);
				values.add(id.substring(_ObjectFormat.PREFIX_ZONE.length()));
			}
		}
		if (keys == null || keys.size() <= 0) {
			return property;
		}
		EnumValue[] enums = new EnumValue[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			String idkey = (String) keys.get(i);
			String idvalue = (String) values.get(i);
			enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), idkey, idvalue);
		}
		property.setEnums(enums);
		return property;
	}

	/**
	 * Builds one choice per available locale row. Columns 1 and 3 form the shown name, and columns
	 * 0 and 2 form the stored value, each joined with "_" only when the second part is non-empty.
	 * The default becomes the current locale, for example "en_US", or "en" when it has no country.
	 */
	@Override
	public Property verifyLocaleProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("locale")) {
			return property;
		}
		property.setLocaleOff(true);
		String[][] v_lcs = LocaleManager.GetAvailableLocales();
		EnumValue[] enums = new EnumValue[v_lcs.length];
		Locale locale = super.localeManager.getLocale();
		String def = locale.getLanguage();
		if (locale.getCountry() != null && locale.getCountry().length() > 0) {
			def = def + "_" + locale.getCountry();
		}
		property.setDefaultValue(def);
		for (int i = 0; i < v_lcs.length; i++) {
			String enum_name = v_lcs[i][1];
			if (v_lcs[i][3] != null && v_lcs[i][3].length() > 0) {
				enum_name = enum_name + "_" + v_lcs[i][3];
			}
			String enum_value = v_lcs[i][0];
			if (v_lcs[i][2] != null && v_lcs[i][2].length() > 0) {
				enum_value = enum_value + "_" + v_lcs[i][2];
			}
			enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), enum_name, enum_value);
		}
		property.setEnums(enums);
		return property;
	}

	/**
	 * The text after ":" in the parse selects which objects to list; if there is no colon, or that
	 * lookup returns null, all of the host's objects are listed. Each choice shows the object's
	 * localized name and stores its name.
	 */
	@Override
	public Property verifyObjectTypeProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !IsParseObjectType(parse)) {
			return property;
		}
		property.setLocaleOff(true);
		Hashtable<String, TObject> obs = null;
		int colon = parse.indexOf(":");
		if (colon != -1) {
			obs = host.getObjects(parse.substring(colon + 1));
		}
		if (obs == null) {
			obs = host.getObjects();
		}
		if (obs == null) {
			return property;
		}
		EnumValue[] enums = new EnumValue[obs.size()];
		int i = 0;
		// i advances even for null entries, so the array keeps one slot per table entry and a null
		// object leaves a null slot; formatString skips null slots.
		for (Enumeration<TObject> e = obs.elements(); e.hasMoreElements();) {
			TObject to = (TObject) e.nextElement();
			if (to != null) {
				String enum_name = to.getLocaleName(super.localeManager);
				String enum_value = to.getName();
				enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), enum_name, enum_value);
			}
			i++;
		}
		property.setEnums(enums);
		return property;
	}

	/**
	 * Lists the locale manager's valid currencies, showing each symbol localized to the current
	 * locale and storing its currency code. The default is the current locale's currency when one
	 * can be found.
	 */
	@Override
	public Property verifyCurrencyProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("currency")) {
			return property;
		}
		property.setLocaleOff(true);
		Currency[] currencys = super.localeManager.getValidCurrency();
		if (currencys == null || currencys.length <= 0) {
			return property;
		}
		EnumValue[] enums = new EnumValue[currencys.length];
		Locale locale = super.localeManager.getLocale();
		
		Currency currency = null;
		try {
		// Currency.getInstance throws IllegalArgumentException for a locale without a supported
		// country and NullPointerException for a null locale. Either one is logged through the
		// host and leaves the default unset instead of failing the whole property.
		currency=  Currency.getInstance(locale);
		} catch (IllegalArgumentException | NullPointerException e) {
			currency=  null;
			Host host = getHost();
			if(host != null) {
				StringBuilder error = new StringBuilder();
				error.append("Exception when get currency![locale=");
				error.append(locale);
				error.append(", def=null] - ");
				if(e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(3, error.toString(), 1);
			}
		}
		if (currency != null) {
			property.setDefaultValue(currency.getCurrencyCode());
		}
		for (int i = 0; i < currencys.length; i++) {
			// Null currencies leave null slots in the array, which formatString skips.
			if (currencys[i] != null) {
				String enum_name = null;
				if (locale == null) {
					enum_name = currencys[i].getSymbol();
				} else {
					enum_name = currencys[i].getSymbol(locale);
				}
				String enum_value = currencys[i].getCurrencyCode();
				enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), enum_name, enum_value);
			}
		}
		property.setEnums(enums);
		return property;

	}

	/**
	 * Each language row gives [code, name]; the code is stored, the name is shown, and the default
	 * is the current locale's language.
	 */
	@Override
	public Property verifyLanguageProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("language")) {
			return property;
		}
		property.setLocaleOff(true);
		String[][] languages = LocaleManager.GetAvailableLanguages();
		EnumValue[] enums = new EnumValue[languages.length];
		Locale locale = super.localeManager.getLocale();
		property.setDefaultValue(locale.getLanguage());
		for (int i = 0; i < languages.length; i++) {
			String enum_name = languages[i][1];
			String enum_value = languages[i][0];
			enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), enum_name, enum_value);
		}
		property.setEnums(enums);
		return property;

	}

	/**
	 * Each country row gives [code, name]; the code is stored, the name is shown, and the default
	 * is the current locale's country.
	 */
	@Override
	public Property verifyCountryProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("country")) {
			return property;
		}
		property.setLocaleOff(true);
		String[][] countrys = LocaleManager.GetAvailableCountrys();
		EnumValue[] enums = new EnumValue[countrys.length];
		Locale locale = super.localeManager.getLocale();
		property.setDefaultValue(locale.getCountry());
		for (int i = 0; i < countrys.length; i++) {
			String enum_name = countrys[i][1];
			String enum_value = countrys[i][0];
			enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), enum_name, enum_value);
		}
		property.setEnums(enums);
		return property;
	}
	/**
	 * Boolean properties always get exactly two choices, stored as "1" and "0", with labels taken
	 * from the owning object's "property.true" and "property.false" strings.
	 */
	@Override
	public Property verifyBooleanProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("boolean")) {
			return property;
		}
		property.setLocaleOff(true);
		EnumValue[] enums = new EnumValue[2];
		enums[0] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), this.getHost().getLocaleManager().getObjectString(property.getObjectName(), "property.true"), "1");
		enums[1] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), this.getHost().getLocaleManager().getObjectString(property.getObjectName(), "property.false"), "0");
		property.setEnums(enums);
		return property;
	}
	/**
	 * Each encoding name is both shown and stored, and the default is the locale manager's current
	 * character encoding.
	 */
	@Override
	public Property verifyCharsetProperty(Property property) {
		if (property == null) {
			return property;
		}
		String parse = property.getParse();
		if (parse == null || !parse.equalsIgnoreCase("characterEncoding")) {
			return property;
		}
		property.setLocaleOff(true);
		String[] characterEncoding = super.localeManager.getValidCharacterEncodings();
		EnumValue[] enums = new EnumValue[characterEncoding.length];
		for (int i = 0; i < characterEncoding.length; i++) {
			String enum_name = characterEncoding[i];
			String enum_value = characterEncoding[i];
			enums[i] = new EnumValue(property.getObjectName(),property.getName(), property.getVariable(), enum_name, enum_value);
		}
		property.setEnums(enums);
		property.setDefaultValue(super.localeManager.getCharacterEncoding());
		return property;
	}

	/**
	 * Builds the editable view of one property. The value comes from the record field named after
	 * the property, and falls back to the property default when the record is null or lacks that
	 * field. The edit format falls back to the general format. The view id is the referenced id
	 * for object references and the record identity otherwise.
	 */
	@Override
	public ViewStructure getEdit(TObject to, Property property, StringHash info) {
		ViewStructure vs = null;
		if (to == null || property == null)
			return vs;
		String oid = null;
		String value = null;
		if (info != null) {
			oid = info.get(to.getIdentity());
			value = info.get(property.getName());
		}
		if (oid == null) {
			oid = "";
		}
		String format = property.getEditFormat();
		
		if (format == null) {
			format = property.getFormat();
		}

		String parse = property.getParse();
		if (IsParseObject(parse)) {
			vs = new ViewStructure(DataUtility.StringToLong(value), property.getName());
		} else {
			vs = new ViewStructure(DataUtility.StringToLong(oid), property.getName());
		}
		vs.setObjectName(to.getName());
				
		String variable = property.getVariable();
		if (variable == null) {
			variable = "string";
		}

		// The verify* calls come before the default lookup below because several of them set the
		// default value.
		if (IsParseObjectType(parse)) {
			property = verifyObjectTypeProperty(property);
		}
		if (parse.equalsIgnoreCase("locale")) {
			property = verifyLocaleProperty(property);
		}
		if (parse.equalsIgnoreCase("currency")) {
			property = verifyCurrencyProperty(property);
		}
		if (parse.equalsIgnoreCase("language")) {
			property = verifyLanguageProperty(property);
		}
		if (parse.equalsIgnoreCase("country")) {
			property = verifyCountryProperty(property);
		}
		if (parse.equalsIgnoreCase("characterEncoding")) {
			property = verifyCharsetProperty(property);
		}
		if (parse.equalsIgnoreCase("timezone")) {
			property = verifyTimeZoneProperty(property);
		}
		if (parse.equalsIgnoreCase("boolean")) {
			property = verifyBooleanProperty(property);
		}
		
		if (value == null) {
			value = property.getDefaultValue();
		}
		
		EnumValue[] enums = property.getEnums();

		// Boolean is not in this list, so in edit mode it gets its own code 2. In getRead it falls
		// through to code 0.
		if (parse.equalsIgnoreCase("enum")
				|| parse.equalsIgnoreCase("characterEncoding")
				|| parse.equalsIgnoreCase("language")
				|| parse.equalsIgnoreCase("country")
				|| parse.equalsIgnoreCase("locale")
				|| parse.equalsIgnoreCase("currency")
				|| parse.equalsIgnoreCase("timezone")
				|| IsParseObjectType(parse)) {
			if(format == null) format = "multiple";
			if(format.equalsIgnoreCase("multiple")) {
				vs.setDisplayFormat(5);
			} else if(format.equalsIgnoreCase("single")) {
				vs.setDisplayFormat(4);
			} else {
				vs.setDisplayFormat(8);
			}
		} else if(parse.equalsIgnoreCase("boolean")) {
			vs.setDisplayFormat(2);
		} else if(parse.equalsIgnoreCase("datetime")) {
			vs.setDisplayFormat(16);
		} else if(parse.equalsIgnoreCase("date")) {
			vs.setDisplayFormat(17);
		} else if(parse.equalsIgnoreCase("time")) {
			vs.setDisplayFormat(18);
		} else if(parse.equalsIgnoreCase("password")) {
			vs.setDisplayFormat(1);
		} else if(parse.equalsIgnoreCase("inetaddress")) {
			vs.setDisplayFormat(65);
		} else {
			vs.setDisplayFormat(0);
		}

		if (IsParseObject(parse)) {
			if(format == null) format = "select";
			if(format.equalsIgnoreCase("multiple")) {
				vs.setDisplayFormat(5);
			} else if(format.equalsIgnoreCase("single")) {
				vs.setDisplayFormat(4);
			} else if(format.equalsIgnoreCase("select")) {
				vs.setDisplayFormat(6);
			} else {
				vs.setDisplayFormat(8);
			}

			String ptype = GetParseObjectName(to, property, info);
			if (ptype != null) {
				// For referenced objects whose name contains "UniCountry", the default is set to
				// the first row whose identity field equals the current locale's country. value
				// was already chosen above, so this default only shows in later calls.
				if (ptype.indexOf("UniCountry") >= 0) {
					TObject country = getHost().getObject(ptype);
					if (country != null) {
						Condition condition = new Condition();
						Locale locale = getHost().getLocaleManager().getLocale();
						condition.add(country.getIdentity(), locale.getCountry());
						Object[] os = getHost().search(country, condition);
						if (os != null && os.length > 0) {
							StringHash cinfo = (StringHash) os[0];
							if (cinfo != null) {
								property.setDefaultValue(cinfo.get(country.getIdentity()));
							}
						}
					}

				}
				String parse_display = null;

				TObject pto = getHost().getObject(ptype);
				if (pto != null) {
					parse_display = pto.getNameIdentity();
				}
				String show_value = getParseObjectShowName(vs, parse,parse_display, property.getIdentity(), value, to, info);
				if (show_value != null) {
					value = show_value;
				}
				vs = formatString(vs, property.getName(), value, property.getVariable(), parse, format, enums);
			}
		} else {
			if (variable.equalsIgnoreCase("double") || variable.equalsIgnoreCase("float")) {
				vs = formatDouble(vs, property.getName(), DataUtility.StringToDouble(value), parse, format);
			} else if (variable.equalsIgnoreCase("long") || variable.equalsIgnoreCase("int")) {
				// For date, datetime and time, the raw record value, not the default-filled one,
				// is passed together with the default. formatLong can then apply "now" or
				// "+/-offset" defaults only when the record has no value.
				if (parse != null && parse.equalsIgnoreCase("inetaddress")) {
					vs = formatInetAddress(vs, property.getName(), value, parse, format, enums);
				} else if (parse.equalsIgnoreCase("date") 
						||parse.equalsIgnoreCase("datetime")
						||parse.equalsIgnoreCase("time")
						) {
					String mvalue = null;
					if (info != null) {
						mvalue = info.get(property.getName());
					}
					vs = formatLong(vs, property.getName(), mvalue, property.getDefaultValue(), property.getVariable(), parse, format, enums);
				} else {
					vs = formatLong(vs, property.getName(), value, property.getVariable(), parse, format, enums);
				}
			} else {
				vs = formatString(vs, property.getName(), value, property.getVariable(), parse, format, enums);
			}
		}
		return vs;
	}

	/**
	 * Checks and normalises the record in place. Numeric parses are rewritten as canonical number
	 * text, and datetime text becomes epoch milliseconds. It returns null when nothing fails;
	 * otherwise it returns a map from property name to a message or the rejected value.
	 */
	@Override
	public StringHash getEditError(LocaleManager locmg, TObject to, StringHash info, Unit[] editunits) {
		StringHash err = null;
		if (to == null || info == null)
			return err;
		Property[] property = null;

		// When edit units are given, only their properties are checked, and a unit whose name is
		// not a property leaves a null slot that the loop skips.
		if (editunits != null && editunits.length > 0) {
			property = new Property[editunits.length];
			for (int i = 0; i < editunits.length; i++) {
				if (editunits[i] != null) {
					property[i] = to.getProperty(editunits[i].getName());
				}
			}
		} else {
			property = to.getProperties();
		}
		if (property == null)
			return err;

		for (int i = 0; i < property.length; i++) {
			if (property[i] != null) {
				String name = property[i].getName();
				// Only properties named in editunits are checked. When editunits is null or empty,
				// every property is checked.
				boolean go = editunits == null || editunits.length == 0;
				if (editunits != null && editunits.length > 0) {
					for (int j = 0; j < editunits.length; j++) {
						if (editunits[j] != null && editunits[j].getName().equals(name)) {
							go = true;
							break;
						}
					}
				}
				if (go) {
					String value = info.get(name);
					boolean is_err = false;

					String format = property[i].getEditFormat();
					if (format == null) {
						format = property[i].getFormat();
					}

					String ptype = property[i].getParse();
					String vtype = property[i].getVariable();
					boolean notnull = property[i].getNotnull();

					if (format == null) {
						format = "";
					}

					// For example, a double-parsed "3" is stored back as "3.0", so later readers
					// see one number format.
					if (ptype.equalsIgnoreCase("int") || ptype.equalsIgnoreCase("long")) {
						long l_value = DataUtility.StringToLong(value);
						info.put(name, l_value + "");
					}
					if (ptype.equalsIgnoreCase("double") || ptype.equalsIgnoreCase("float")) {
						double d_value = DataUtility.StringToDouble(value);
						info.put(name, d_value + "");

					}

					if (vtype.equalsIgnoreCase("string")) {
						// The password is decoded only for the emptiness check below; the record
						// keeps the encoded text.
						if (ptype.equalsIgnoreCase("password")) {
							value = KEYDecoder.Decode(value);
						} else if (ptype.equalsIgnoreCase("email")) {
							// An email without "@" fails, and the rejected address itself is
							// stored as the error text. A null email is left for the not-null
							// check.
							if (value != null && (value.indexOf("@") == -1)) {
								is_err = true;
							}
						}
					} else if (vtype.equalsIgnoreCase("int") || vtype.equalsIgnoreCase("long")) {
						if (ptype.equalsIgnoreCase("string")) {
							long l_value = DataUtility.StringToLong(value);
							info.put(name, l_value + "");
						} else if (ptype.equalsIgnoreCase("datetime")) {
							Calendar calendar = null;

							// Non-numeric text is parsed with the format. Digit-only text is
							// parsed only when it is exactly as long as the format, so digits of
							// any other length fail with the date-format message.
							if (!DataUtility.IsNumber(value) || value.length() == format.length()) {
								calendar = DataUtility.StringToCalendar(value, format);
							}
							if (calendar != null) {
								long l_value = calendar.getTimeInMillis();
								info.put(name, l_value + "");
							} else {
								is_err = true;
								value = locmg.getObjectString(to.getName(),"message.info.error.datatimeformat");
							}
						}
					}
					// The not-null rule is checked only when no earlier error was found, so an
					// error entry never replaces a more specific message.
					if ((!is_err) && notnull) {
						if (value == null || value.length() == 0) {
							is_err = true;
						}
					}
					if (is_err) {
						if (value == null || value.length() == 0) {
							value = locmg.getObjectString(to.getName(),"message.info.error.null");
						}
						if (err == null) {
							err = new StringHash();
						}
						err.put(name, value);
					}
				}
			}
		}
		return err;
	}

	/**
	 * Reads one search view per property from request fields. String, password and email use
	 * "textfield"+name; numeric and time parses use "textfield"+name+"less" and "more" as two
	 * sub-views; enum and boolean use "check", "radio" or "select" keys. requestInfo and each
	 * property must be non-null.
	 */
	@Override
	public ViewStructure[] getSearchViewStructure(TObject to, Property[] property, StringHash requestInfo) {
		if (property == null)
			return null;

		ViewStructure[] vs = new ViewStructure[property.length];

		for(int i=0;i<property.length;i++) {
			String name = property[i].getName();
			String value = null;
			String key = null;
	
			String format = property[i].getEditFormat();
			if (format == null) {
				format = property[i].getFormat();
			}
	
			String parse = property[i].getParse();
			String variable = property[i].getVariable();

			vs[i] = new ViewStructure(0,name);
	
			EnumValue[] attachValue = property[i].getEnums();
			
			if (parse.equalsIgnoreCase("string") || parse.equalsIgnoreCase("password") || parse.equalsIgnoreCase("email")) {
				key = "textfield" + name;
				value = requestInfo.get(key);

				if (!parse.equalsIgnoreCase("password")
						&& (parse.equalsIgnoreCase("date") 
							||parse.equalsIgnoreCase("datetime")
							||parse.equalsIgnoreCase("time"))) {
					if(value != null) {
						long tm = DataUtility.StringToDate(value, format).getTime();
						value = tm + "";
					}
				}
			} else if (parse.equalsIgnoreCase("int") || parse.equalsIgnoreCase("double") 
					|| parse.equalsIgnoreCase("float") || parse.equalsIgnoreCase("long")
					|| parse.equalsIgnoreCase("date") 
					||parse.equalsIgnoreCase("datetime")
					||parse.equalsIgnoreCase("time")) {
				// The bounds go into sub-views named "less" and "more", which getSearchCondition
				// maps to codes -1 and 1. The parent's own content is cleared.
				ViewStructure[] subvs = new ViewStructure[2];
				key = "textfield" + name + "less";
				value = requestInfo.get(key);
				subvs[0] = new ViewStructure(0,"less");
				if (value != null && value.length() == 0) {
					value = null;
				}
				subvs[0].setContent(toSearchTime(value, parse, format));
	
				key = "textfield" + name + "more";
				value = requestInfo.get(key);
				subvs[1] = new ViewStructure(0,"more");
				if (value != null && value.length() == 0) {
					value = null;
				}
				subvs[1].setContent(toSearchTime(value, parse, format));
				
				vs[i].setSubViewStructures(subvs);
				value = null;
			} else if ((parse.equalsIgnoreCase("enum") || parse.equalsIgnoreCase("boolean")) && attachValue != null) {
				// With no format, the default is "multiple", so even boolean properties use one
				// checkbox per choice unless another format is set.
				if(format == null) format = "multiple";
				if (format.equalsIgnoreCase("multiple")) {
					for (int j = 0; j < attachValue.length; j++) {
						String attvalue = attachValue[j].getName();
						key = "check" + name + attvalue;
						String temp = requestInfo.get(key);
	
						if (temp != null && temp.length() > 0) {
							// Integer choices are added together as flags, so checked values "1"
							// and "4" give "5". Text choices are joined with ";", giving for
							// example "a;c".
							if (variable.equalsIgnoreCase("int") || variable.equalsIgnoreCase("long")) {
								long sum = DataUtility.StringToLong(temp);
								sum+=DataUtility.StringToLong(value);
								value = sum+"";
							} else {
								if (value == null) {
									value = temp;
								} else {
									value = value + ";" + temp;
								}
							}
						}
					}
				} else if(format.equalsIgnoreCase("single") || parse.equalsIgnoreCase("boolean")) {
					key = "radio" + name;
					value = requestInfo.get(key);
				} else {
					key = "select" + name;
					value = requestInfo.get(key);
				}
			}
			// Empty fields become null, so they add no clause to the search.
			if (value != null && value.length() == 0) {
				value = null;
			}
			vs[i].setContent(value);
		}
		return vs;
	}

	// Date, datetime and time range values are converted to milliseconds to match stored times.
	private String toSearchTime(String value, String parse, String format) {
		// Text that does not parse as a date is passed on unchanged.
		if (value != null && (parse.equalsIgnoreCase("date") || parse.equalsIgnoreCase("datetime")
				|| parse.equalsIgnoreCase("time"))) {
			java.util.Date date = DataUtility.StringToDate(value, format);
			if (date != null) {
				value = date.getTime() + "";
			}
		}
		return value;
	}

	/**
	 * Formats starting with "confine:" are not used as number patterns; those values get the
	 * default double rendering.
	 */
	private ViewStructure formatDouble(ViewStructure vs, String name, double value, String parse, String format) {
		if(format != null && format.startsWith("confine:")) {
			vs.setContent(DataUtility.DoubleToString(value));
		} else {
			vs.setContent(DataUtility.DoubleToString(value, format));
		}
		return vs;
	}

	/**
	 * Only the "blob" parse changes the view: "download" gives display code 33 and any other
	 * format 32.
	 */
	private ViewStructure formatBlob(ViewStructure vs, String localName, String parse, String format) {
		if (parse.equalsIgnoreCase("blob")) {
			if(format == null) format = "";
			if(format.equalsIgnoreCase("download")) {
				vs.setDisplayFormat(33);
			} else {
				vs.setDisplayFormat(32);
			}
			vs.setContent(localName);
		}
		return vs;
	}
	
	/**
	 * Only the "url" parse changes the view: "download" gives display code 36 and any other format
	 * 34, and the content is the path as given.
	 */
	private ViewStructure formatUrl(ViewStructure vs, String filepath, String parse, String format) {
		if (parse.equalsIgnoreCase("url")) {
			if(format == null) format = "";
			if(format.equalsIgnoreCase("download")) {
				vs.setDisplayFormat(36);
			} else {
				vs.setDisplayFormat(34);
			}
			vs.setContent(filepath);
		}
		return vs;
	}
	
	/**
	 * Text that is already a valid IP address is kept. Other text is read as a number, and a
	 * non-negative number is turned into an address; the original text is kept if the result is
	 * not a valid address. The content is always set.
	 */
	private ViewStructure formatInetAddress(ViewStructure vs, String name, String value, String parse, String format, EnumValue[] enums) {
		String strvalue = "";
		
		String formatvalue = value;
		if (!DataUtility.CheckIpAddress(value)) {
			long lvalue = DataUtility.StringToLong(value);
			if (lvalue >= 0) {
				strvalue = DataUtility.LongToIp(lvalue);
				if(DataUtility.CheckIpAddress(strvalue)) {
					formatvalue =  strvalue;
				} else {
					formatvalue =  value;
				}
			}
		}
		vs.setContent(formatvalue);
		
		return vs;
	}
	
	/**
	 * The content is set only when the value passes the MAC check with ":" separators; otherwise
	 * the view keeps its earlier content.
	 */
	private ViewStructure formatMac(ViewStructure vs, String name, String value, String parse, String format, EnumValue[] enums) {
		String formatvalue = value;
		if (DataUtility.CheckMac(formatvalue, ":")) {
			vs.setContent(formatvalue);
		}
		return vs;
	}

	/**
	 * For choice parses, the value is split on ";" and each enum whose value matches any part is
	 * added as a selected getCopy() result. The property's own EnumValue objects are not marked.
	 * For example, value "a;c" with choices a, b, c selects a and c, and the display text ends as
	 * c's, since each match overwrites it.
	 */
	private ViewStructure formatString(ViewStructure vs, String name, String value, String variable, String parse, String format, EnumValue[] enums) {
		if (value == null) {
			value = "";
		}
		String formatvalue = value;

		if (parse.equalsIgnoreCase("enum") || parse.equalsIgnoreCase("locale") 
				|| parse.equalsIgnoreCase("characterEncoding") || parse.equalsIgnoreCase("language") 
				|| parse.equalsIgnoreCase("country") || parse.equalsIgnoreCase("currency") 
				|| parse.equalsIgnoreCase("timezone")
				|| IsParseObjectType(parse)) {
			EnumStructure es = new EnumStructure(vs.getObjectName(), variable, name, value);
			StringTokenizer valueTokens = null;
			if (enums != null && enums.length > 0) {
				for (int i = 0; i < enums.length; i++) {
					boolean isSelect = false;

					valueTokens = new StringTokenizer(value, ";");
					if (valueTokens != null) {
						while (valueTokens.hasMoreTokens()) {
							String valueT = valueTokens.nextToken();
							if (valueT != null && enums[i] != null && valueT.equals(enums[i].getValue())) {
								EnumValue ev = enums[i].getCopy();
								ev.setSelected(true);
								es.add(ev);
								formatvalue  = enums[i].getDisplayValue(super.localeManager);
								es.setDisplayValue(formatvalue);
								isSelect = true;
								break;
							}
						}
					}
					if (!isSelect) {
						if(enums[i] != null) {
							es.add(enums[i].getCopy());
						}
					}
				}
				vs.setEnum(es);

			}
		} else if (parse.equalsIgnoreCase("date") 
					|| parse.equalsIgnoreCase("datetime")
					|| parse.equalsIgnoreCase("time")) {
			// Only "now", "+offset" and "-offset" are turned into dates here; any other text is
			// shown as given.
			if (value.equals("now") ) {
				formatvalue = DataUtility.LongToDateString(getHost().currentTimeMillis(), format);
			} else if(value.indexOf("+")==0) {
				value = value.substring(1, value.length());
				formatvalue = DataUtility.LongToDateString(makeDefaultTime(value, true),format);
			} else if(value.indexOf("-")==0) {
				value = value.substring(1, value.length());
				formatvalue = DataUtility.LongToDateString(makeDefaultTime(value, false),format);
			}
		} else if (parse.equalsIgnoreCase("password")) {
			String key = value;
			formatvalue  = KEYDecoder.Decode(key);
		} 

		vs.setContent(formatvalue);
		return vs;
	}

	// Shifts the current time by an offset given as "Y-M-D h:m:s".
	private long makeDefaultTime(String oldTime, boolean isAdd) {
		// Missing parts stay 0. For example, "0-1-2 3:0:0" with isAdd true moves the current time
		// forward 1 month, 2 days and 3 hours. The leading sign has already been stripped by the
		// caller.
		Calendar calendar = Calendar.getInstance();
		long time = calendar.getTime().getTime();
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;

		StringTokenizer tokens = new StringTokenizer(oldTime, " ");
		String date = null;
		if (tokens.hasMoreTokens()) {
			date = tokens.nextToken();
		}
		String clock = null;
		if (tokens.hasMoreTokens()) {
			clock = tokens.nextToken();
		}

		if (date != null) {
			tokens = new StringTokenizer(date, "-");
			if (tokens.hasMoreTokens()) {
				year = DataUtility.StringToInt(tokens.nextToken());
			}
			if (tokens.hasMoreTokens()) {
				month = DataUtility.StringToInt(tokens.nextToken());
			}
			if (tokens.hasMoreTokens()) {
				day = DataUtility.StringToInt(tokens.nextToken());
			}
		}

		if (clock != null) {
			tokens = new StringTokenizer(clock, ":");
			if (tokens.hasMoreTokens()) {
				hour = DataUtility.StringToInt(tokens.nextToken());
			}
			if (tokens.hasMoreTokens()) {
				minute = DataUtility.StringToInt(tokens.nextToken());
			}
			if (tokens.hasMoreTokens()) {
				second = DataUtility.StringToInt(tokens.nextToken());
			}
		}

		if (isAdd) {
			calendar.add(Calendar.YEAR, year);
			calendar.add(Calendar.MONTH, month);
			calendar.add(Calendar.DATE, day);
			calendar.add(Calendar.HOUR, hour);
			calendar.add(Calendar.MINUTE, minute);
			calendar.add(Calendar.SECOND, second);
		} else {
			calendar.add(Calendar.YEAR, -year);
			calendar.add(Calendar.MONTH, -month);
			calendar.add(Calendar.DATE, -day);
			calendar.add(Calendar.HOUR, -hour);
			calendar.add(Calendar.MINUTE, -minute);
			calendar.add(Calendar.SECOND, -second);
		}
		time = calendar.getTime().getTime();
		return time;
	}

	/**
	 * Same as the full form with no default value, so a missing date shows as empty.
	 */
	private ViewStructure formatLong(ViewStructure vs, String name, String value, String variable, String parse, String format, EnumValue[] enums) {
		return formatLong(vs,name,value,null,variable,parse,format,enums);
	}
	/**
	 * True for formats with none of "yy", "MM" and "dd", such as a time-only pattern; a null
	 * format gives false.
	 */
	private boolean aloneTime(String format) {
		if (format != null && format.indexOf("yy") == -1 && format.indexOf("MM") == -1
				&& format.indexOf("dd") == -1) {
			return true;
		}
		return false;
	}
	/**
	 * Turns the text into a long, then renders it as flags or a single choice, a date, or a plain
	 * number.
	 */
	private ViewStructure formatLong(ViewStructure vs, String name, String value,String def, String variable, String parse, String format, EnumValue[] enums) {
		long lvalue = 0;
		// Text with a "." after its first character is parsed as a double and truncated, so "12.9"
		// becomes 12.
		if(value != null && value.indexOf(".") > 0) {
			Double doub = new Double(value);
			lvalue = doub.longValue();
		} else {
			lvalue = DataUtility.StringToLong(value);
		}

		String formatvalue = "";
		if (parse.equalsIgnoreCase("enum") || parse.equalsIgnoreCase("boolean")) {
			EnumStructure es = new EnumStructure(vs.getObjectName(), variable, name, lvalue+"");
			boolean isMutiple = false;
			if(format != null && format.equalsIgnoreCase("multiple")) {
				isMutiple = true;
			}
			if (enums != null && enums.length > 0) {
				formatvalue  = "";
				for (int i = 0; i < enums.length; i++) {
					long enumvalue = DataUtility.StringToLong(enums[i].getValue());
					// In multiple mode, the value is a bit set. With value 5 and choices 1, 2 and
					// 4, choices 1 and 4 are selected and the text is "A;C;" with a trailing ";".
					// A zero-valued choice is selected only when the value itself is 0.
					if(isMutiple) {
						if(enumvalue == 0 && lvalue != 0) {
							es.add(enums[i].getCopy());
						} else if ((lvalue & enumvalue) == enumvalue) {
							formatvalue  = formatvalue + enums[i].getDisplayValue(super.localeManager) + ";";
							EnumValue ev = enums[i].getCopy();
							ev.setSelected(true);
							es.add(ev);
						} else {
							es.add(enums[i].getCopy());
						}
					} else {
						if (lvalue == enumvalue) {
							formatvalue  = enums[i].getDisplayValue(super.localeManager);
							EnumValue ev = enums[i].getCopy();
							ev.setSelected(true);
							es.add(ev);
						} else {
							es.add(enums[i].getCopy());
						}
					}
				}
				vs.setEnum(es);
			}
		} else if (parse.equalsIgnoreCase("date") 
				|| parse.equalsIgnoreCase("datetime")
				|| parse.equalsIgnoreCase("time")) {
			if(value != null) {
				// A stored 0 shows as empty unless the format is time-only. A missing value falls
				// back to the default, and a default other than "now" or a signed offset shows as
				// empty.
				if (lvalue == 0&&!aloneTime(format)) {
					formatvalue  = "";
				} else {
					formatvalue = DataUtility.LongToDateString(lvalue, format);
				}
			} else {
				if(def != null && def.length() > 0) {
					if (def.equals("now") ) {
							formatvalue = DataUtility.LongToDateString(getHost().currentTimeMillis(), format);
						} else if(def.indexOf("+")==0) {
							def = def.substring(1, def.length());
							formatvalue = DataUtility.LongToDateString(makeDefaultTime(def, true),format);
						} else if(def.indexOf("-")==0) {
							def = def.substring(1, def.length());
							formatvalue = DataUtility.LongToDateString(makeDefaultTime(def, false),format);
						}
				} else {
					formatvalue  = "";
				}
			}
		} else if(parse.equalsIgnoreCase("boolean")) {
			if(lvalue != 0) {
				formatvalue = super.localeManager.getString("message.true");
			} else {
				formatvalue = super.localeManager.getString("message.false");
			}
		} else {
			formatvalue = DataUtility.LongToString(lvalue);
		}
		vs.setContent(formatvalue);
		return vs;
	}

	/**
	 * Treats each non-blank request field that names a property as a search term, using
	 * requestInfo as the record for getEdit. For choice parses, the raw request value replaces the
	 * edit view's display text so the clause matches stored values.
	 */
	@Override
	public Condition getSearchCondition(TObject to, StringHash requestInfo) {
		Condition condition = new Condition();
		if (to == null || requestInfo == null)
			return condition;
		for (Enumeration<?> en = requestInfo.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			String value = requestInfo.get(key);
			if (value == null || value.trim().length() <= 0) {
				continue;
			}
			Property pro = to.getProperty(key);
			if (pro != null) {
				ViewStructure vs = getEdit(to, pro, requestInfo);
				if (vs != null) {
					String parse = pro.getParse();
					if (parse.equalsIgnoreCase("enum") 
							|| parse.equalsIgnoreCase("boolean")
							|| parse.equalsIgnoreCase("locale")
							|| parse.equalsIgnoreCase("currency")
							|| parse.equalsIgnoreCase("language")
							|| parse.equalsIgnoreCase("country")
							|| parse.equalsIgnoreCase("characterEncoding")
							|| parse.equalsIgnoreCase("timezone")
							) {
						vs.setContent(value);
					}
					condition.add(getSearchCondition(vs, pro));
				}
			}
		}
		return condition;
	}

	/**
	 * vs must hold at least as many entries as property, in the same order, as
	 * getSearchViewStructure produces them.
	 */
	@Override
	public Condition getSearchCondition(ViewStructure[] vs, Property[] property) {
		Condition condition = new Condition();
		if (property == null) {
			return condition;
		}
		Condition subcondition = null;
		for (int i = 0; i < property.length; i++) {
			subcondition = getSearchCondition(vs[i], property[i]);
			condition.add(subcondition);
		}
		return condition;
	}

	/**
	 * Returns an empty condition when the view has neither content nor sub-views; otherwise it
	 * adds clauses that depend on the parse kind.
	 */
	@Override
	public Condition getSearchCondition(ViewStructure vs, Property property) {
		Condition condition = new Condition();
		if (vs == null || property == null)
			return condition;
		
		if (vs.getContent() == null && vs.getSubViewStructures() == null)
			return condition;
		
		String format = property.getEditFormat();
		
		if (format == null) {
			format = property.getFormat();
		}

		String parse = property.getParse();
		String variable = property.getVariable();
		StringBuilder nv = null;

		StringBuilder vcommand = null;
		String value = vs.getContent();

		// For object references, the target type is the text after ":", and types starting with
		// "this." are skipped. The target is searched for name-identity values containing the
		// text, and one "property = id" clause is ORed per hit; ids 3 and 7 give two clauses
		// joined by " OR ".
		if (IsParseObject(parse)) {
			String type = parse;
			int loc = type.indexOf(":");
			if(loc != -1) {
				type = type.substring(loc + 1);
			}
			loc = type.indexOf("this.");
			if (loc != 0) {
				TObject to = host.getObject(type);
				if (to != null) {
					nv = new StringBuilder("%");
					nv.append(value);
					nv.append("%");
					
					Condition cond = new Condition();
					String field = to.getNameIdentity();
					cond.add(field, nv.toString());
					Object[] infos = host.search(to, cond);
					if (infos != null && infos.length > 0) {
						String command = null;
						for (int i = 0; i < infos.length; i++) {
							StringHash info = (StringHash) infos[i];
							String id = info.get(to.getIdentity());
							if (id != null) {
								cond = new Condition();
								cond.add(property.getName(), id);
								if (command == null) {
									command = cond.getCommand();
								} else {
									StringBuilder temp = new StringBuilder(command);
									temp.append(" OR ");
									temp.append(cond.getCommand());
									command = temp.toString();
								}
							}
						}
						if (command != null) {
							condition.addCommand(command);
						}
					}
				}
			}
		} else if (parse.equalsIgnoreCase("string") || parse.equalsIgnoreCase("password") 
				|| parse.equalsIgnoreCase("email")) {
			// Text parses match by containment, so "ab" becomes the pattern "%ab%".
			if (value != null) {
				nv = new StringBuilder("%");
				nv.append(value);
				nv.append("%");
				value = nv.toString();
				condition.add(property.getName(), value);
			}
		} else if (parse.equalsIgnoreCase("int") || parse.equalsIgnoreCase("double") 
				|| parse.equalsIgnoreCase("float") || parse.equalsIgnoreCase("long")
				|| parse.equalsIgnoreCase("date") 
				||parse.equalsIgnoreCase("datetime")
				||parse.equalsIgnoreCase("time")) {
			ViewStructure[] subvs = vs.getSubViewStructures();
			if (subvs != null) {
				for (int i = 0; i < subvs.length; i++) {
					value = subvs[i].getContent();
					if (value != null) {
						String sign = subvs[i].getName();
						if (sign.equals("less")) {
							condition.add(property.getName(), value, -1);
						} else if (sign.equals("more")) {
							condition.add(property.getName(), value, 1);
						}
					}
				}
			}
		} else if (parse.equalsIgnoreCase("enum") || parse.equalsIgnoreCase("boolean") 
				|| parse.equalsIgnoreCase("locale") || parse.equalsIgnoreCase("currency")
				|| parse.equalsIgnoreCase("language") || parse.equalsIgnoreCase("country")
				|| parse.equalsIgnoreCase("characterEncoding") || parse.equalsIgnoreCase("timezone")) {
			if(format == null) format = "multiple";
			if (format.equalsIgnoreCase("multiple")) {
				// Integer flag choices add the raw command "name&v=v", which matches rows whose
				// bits include every bit of v; for example, 5 gives "flags&5=5". Text choices
				// match by containment, and single-choice formats by equality.
				if (variable.equalsIgnoreCase("int") || variable.equalsIgnoreCase("long")) {
					if (value != null) {
						long lvalue = DataUtility.StringToLong(value);
						vcommand = new StringBuilder(property.getName());
						vcommand.append("&");
						vcommand.append(lvalue);
						vcommand.append("=");
						vcommand.append(lvalue);
						condition.addCommand(vcommand.toString());
					}
				} else {
					if (value != null) {
						vcommand = new StringBuilder("%");
						vcommand.append(value);
						vcommand.append("%");
						condition.add(property.getName(), vcommand.toString());
					}
				}
			} else {
				if (value != null) {
					condition.add(property.getName(), value);
				}
			}
		}
		return condition;
	}

	/**
	 * Finds the referenced row whose identity field equals value. With a locale field, an exact
	 * match of the current "language_COUNTRY" wins at once; otherwise the last row whose locale
	 * starts with the language, or that has no locale, is kept. For example, with rows "en",
	 * "en_GB" and "fr" in that order and current "en_US", the result is the en_GB row. Without an
	 * identity field, the row is fetched by numeric id.
	 */
	private StringHash getParseInfo(TObject pto, String parse_identity, String value) {
		StringHash parseinfo = null;
		if (pto != null) {
			if (parse_identity != null) {
				Condition condition = new Condition();
				condition.add(parse_identity, value);
				String LName = pto.getLocalIdentity();
				if (LName != null) {
					condition.setOrder(LName);
				}
				Object[] mytemp = getHost().search(pto, condition);
				if (mytemp != null && mytemp.length > 0) {
					String language = getHost().getLocaleManager().getLocale().getLanguage();
					String currentLocale = new StringBuilder(language).append("_").append(getHost().getLocaleManager().getLocale().getCountry()).toString();
					for (int i = 0; i < mytemp.length; i++) {
						StringHash myinfo = (StringHash) mytemp[i];
						if (myinfo != null) {
							if (LName == null) {
								parseinfo = myinfo;
								break;
							} else {
								String locale = myinfo.get(LName);
								if (locale != null && locale.length() > 0) {
									if (locale.equalsIgnoreCase(currentLocale)) {
										parseinfo = myinfo;
										break;
									} else if (locale.indexOf(language) == 0) {
										parseinfo = myinfo;
									}
								} else {
									parseinfo = myinfo;
								}
							}
						}
					}
				}
			} else {
				parseinfo = getHost().getInfo(pto, DataUtility.StringToLong(value));
			}
		}
		return parseinfo;
	}

	/**
	 * Returns the display text for a reference value, trying each ";"-separated object name in
	 * turn; the first object that yields text blocks the rest. Value "0" shows "public" for User
	 * and "" for Default, and "-1" shows "system" for User.
	 */
	private String getParseObjectShowName(ViewStructure vs, String parse_id, String parse_disid, String parse_identity,String value, TObject objectO, StringHash info) {
		String disvalue = null;
		if (parse_id == null || parse_disid == null || value == null) {
			return disvalue;
		}

		parse_id = GetParseObjectName(objectO, parse_id, info);
		if (parse_id == null || parse_id.length() <= 0) {
			return disvalue;
		}

		StringTokenizer stk = new StringTokenizer(parse_id, ";");
		while (stk.hasMoreTokens()) {
			String pobject_name = stk.nextToken();
			if (value.equals("0")) {
				if (TObject.match(pobject_name, "User")) {
					disvalue = "public";
					break;
				} else if (TObject.match(pobject_name, "Default")) {
					disvalue = "";
					break;
				}
			}
			if (value.equals("-1")) {
				if (TObject.match(pobject_name, "User")) {
					disvalue = "system";
					break;
				}
			}
			TObject pto = getHost().getObject(pobject_name);
			if (pto == null || disvalue != null)
				continue;

			// Under display code 5, each ";"-separated id is looked up on its own, the names are
			// joined with a trailing ";", and the view id ends as the last id found.
			if (vs.getDisplayFormat() == 5) {
				StringTokenizer valueList = new StringTokenizer(value, ";");
				if (valueList != null) {
					while (valueList.hasMoreTokens()) {
						String vid = valueList.nextToken();
						StringHash parseinfo = getParseInfo(pto, parse_identity, vid);
						if (parseinfo != null) {
							TObject myobject = null;
							if (myobject == null)
								myobject = pto;
							
							if(disvalue == null) {
								disvalue = parseinfo.get(parse_disid)+";";
							} else {
								disvalue = disvalue + parseinfo.get(parse_disid)+";";
							}
							
							vs.setId(DataUtility.StringToLong(parseinfo.get(myobject.getIdentity())));
						}
					}
				}
			} else {
				// In single mode, a missing row ends the search at once and returns whatever text
				// earlier objects produced.
				StringHash parseinfo = getParseInfo(pto, parse_identity, value);
				if (parseinfo == null) {
					return disvalue;
				}
				TObject myobject = null;
				if (myobject == null)
					myobject = pto;
				disvalue = parseinfo.get(parse_disid);
				vs.setId(DataUtility.StringToLong(parseinfo.get(myobject.getIdentity())));
			}
		}
		return disvalue;
	}

}
