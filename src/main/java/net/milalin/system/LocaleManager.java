/*
 * Resolves display strings, help locations, locale-specific file paths and MIME types for one
 * locale, all driven by MilaLinProperties. The constructor stores the properties and calls
 * setLocale, then reset, which picks the locale, encoding, date formats and icon roots and loads
 * the "milalin" bundle as the default. String lookups go through getResourceBundle or
 * getObjectResourceBundle, which search dotted property names upward for a ResourceBundle
 * attribute, load that bundle with the context class loader and cache it in sysResourceBundles
 * under the name asked for. Each setLocale call replaces that cache, so bundles load again for the
 * new locale. Static helpers list the locales, languages and countries the JVM offers.
 */
package net.milalin.system;

import java.io.File;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import net.milalin.http.HttpUtility;
import net.milalin.util.DataUtility;

/**
 * Holds locale, encoding, date formats, icon roots and a per-key cache of resource bundles
 * resolved from MilaLinProperties for the current locale.
 */
public class LocaleManager {
    //Current locale setting
    protected Locale locale; //locale:language and country;
    protected String characterEncoding; //character encoding, such as: iso8859-1,gbk,gb2312,big5
    /**
     * When true, getPropertyString and getObjectString pass each result through
     * HttpUtility.native2utf before returning it.
     */
    protected boolean isUnicode; //do we need to transfer string as unicode
    protected String dateFormat; //current date format
    protected String dateBriefFormat; //current brief date format

    //locale setting
    Vector<String> validLanguages; //vector of valid language
    /**
     * Built by the first getValidCurrency call and kept until destroy.
     */
    Currency[] validCurrency; //list of valid currency
    /**
     * Written next to sysResourceBundles, and only when a bundle has loaded.
     */
    Hashtable<String, String> sysBundleNames; //xmlpath=>ResourceBundle name
    /**
     * Lookup cache whose keys can be attribute paths, program paths or dotted object names, each
     * stored under the name that was asked for; setLocale swaps in an empty table.
     */
    Hashtable<String, ResourceBundle> sysResourceBundles; //xmlpath=>ResourceBundle object
    /**
     * Key whose bundle getString reads from; reset sets it to "milalin".
     */
    String defaultKey; //used to store default ResourceBundle's key

    protected boolean valid; //valid locale setting
    MilaLinProperties milalinProperties;

    /**
     * get all character encodings
     */
    protected String[] characterEncodings; //available character encodings
	/**
	 * Both are filled by reset, from the default icon entry or else from milalin.path.icon.
	 */
	private String iconRootPath;
	private String iconRootURL;

    /*
     * Constructors
     */
    public LocaleManager(MilaLinProperties milalinProperties) {
        //call constructor without locale: the configured one
        this(milalinProperties, null);
    }

    /**
     * reset keeps the given locale; without one it takes the configured one, or Locale.CHINA when
     * language or country is not configured.
     */
    public LocaleManager(MilaLinProperties milalinProperties, Locale locale) {
        //store properties
        this.milalinProperties = milalinProperties;

        //set locale information
        setLocale(locale);
        //reset locale manager
        reset();
    }

    /*
     * Methods for local
     */
    public void setValidLanguages(Vector<String> validLanguages) {
        // A null list makes isValidLanguage accept every language.
        this.validLanguages = validLanguages;
    }

    public Vector<String> getValidLanguages() {
        return validLanguages;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        // getMimeTypeFromFileName appends this as the charset of text types; the next reset
        // overwrites it.
        this.characterEncoding = characterEncoding;
    }

    /*
     * you can get the rootpath and the rootUrl by calling this methods
     */
    public String getIconRootPath() {
		return iconRootPath;
	}
	public String getIconRootURL() {
		return iconRootURL;
	}

	/*
     * destroy locale manager
     */
    public void destroy() {
		// Releases the language list, the currency cache and both bundle tables; setLocale or
		// reset creates fresh bundle tables.
		if (validLanguages != null) {
			validLanguages.clear();
			validLanguages = null;
		}
		if (validCurrency != null) {
			validCurrency = null;
		}
		if (sysBundleNames != null) {
			sysBundleNames.clear();
			sysBundleNames = null;
		}
		if (sysResourceBundles != null) {
			sysResourceBundles.clear();
			sysResourceBundles = null;
		}
	}

	/**
	 * Order matters: setLocale empties both bundle tables, so the "milalin" bundle must be loaded
	 * after it, never before.
	 */
	public void reset() {
        //get language & country
        String language = milalinProperties.get("milalin.locale" + "." + "language","value");
        String country = milalinProperties.get("milalin.locale" + "." + "country","value");
        //get variant 
        String variant = milalinProperties.get("milalin.locale" + "." + "country","variant");
        //character encoding
        String characterEncoding = milalinProperties.get("milalin.locale" + "." + "characterEncoding","value");

        //set locale
        if (locale == null && (language != null) && (country != null)) {
            // The locale is built from properties only while the field is still null, so a locale
            // passed to the constructor or set earlier survives reset; the variant comes from the
            // "variant" attribute of the country entry, e.g. language zh, country CN and no
            // variant give zh_CN.
            if (variant != null) {
                locale = new Locale(language, country, variant);
            } else {
                locale = new Locale(language, country);
            }
        } else if (locale == null) {
            locale = Locale.CHINA;
        }
        setLocale(locale);
        if (locale == null) {
            setLocale(Locale.getDefault());
        }

        // With no configured encoding, UTF-8 is used.
        if (characterEncoding != null) {
            setCharacterEncoding(characterEncoding);
        } else {
            setCharacterEncoding("UTF-8");
        }

        //initial valid languages
        setValidLanguages(milalinProperties.getProperties("milalin.locale"
                + "." + "language"));

        //set project default resource bundle & default properties
        //get project normal xml path name
        String bundle = milalinProperties.get("milalin","ResourceBundle");
        // defaultKey must be set before the bundle is loaded, so getString reads from "milalin"
        // even if that bundle fails to load.
        setDefaultKey("milalin");
        // Loads the bundle named by the ResourceBundle attribute of the milalin entry; if that
        // attribute is null or the bundle is missing, nothing is registered, and getString returns
        // its attribute unchanged unless another bundle is found for that attribute.
        setResourceBundle("milalin",bundle);

        //set default key
        defaultKey = "milalin";

        //initial character encoding
        Vector<String> s_ch = milalinProperties.getProperties("milalin.locale"
                + "." + "characterEncoding");

        /**
         * loading character encoding information
         */
        if ((s_ch != null) && (s_ch.size() > 0)) {
            // Copies the configured encoding names into the array that getValidCharacterEncodings
            // hands out.
            int len = s_ch.size();
            characterEncodings = new String[len];
            for (int i = 0; i < len; i++) {
                characterEncodings[i] = s_ch.get(i);
            }
        } else {
            characterEncodings = new String[1];
            characterEncodings[0] = characterEncoding;
        }

        //Get current date format
        String dk = "milalin.locale" + "." + "date";

        // The full and brief formats share the same default when not configured.
        dateFormat = milalinProperties.get(dk,"format");
        if (dateFormat == null) {
           dateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        dateBriefFormat = milalinProperties.get(dk, "briefFormat");
        if (dateBriefFormat == null) {
            dateBriefFormat = "yyyy-MM-dd HH:mm:ss";
         }

        //Rebuild icon rootpath & rooturl
        String iconkey = "milalin.locale"
                + "." + "icon";

        // The icon entry named by "default" wins. The milalin.path.icon values are used only for a
        // path or URL still unset afterwards.
        String defaultIcon = milalinProperties.get(iconkey, "default");
        // Only a child of milalin.locale.icon whose name equals the default value is used; e.g.
        // default "classic" reads path and url from milalin.locale.icon.classic.
        if (defaultIcon != null) {
            Vector<String> v = milalinProperties.getProperties(iconkey);
            if(v!=null){
	            Enumeration<String> e=v.elements();
	            String key;
	            while(e.hasMoreElements()){
	            	key=e.nextElement();
	            	if(defaultIcon.equals(key)){
	        			String ick=iconkey+"."+key;
	                    iconRootPath = milalinProperties.get(ick, "path");
	                    iconRootURL = milalinProperties.get(ick, "url");
	                    break;
	            	}
	            }
            }
        }
        String ipk = "milalin.path" + "." + "icon";
        if (iconRootPath == null) {
           iconRootPath = milalinProperties.get(ipk, "path");
        }
        if (iconRootURL == null) {
           iconRootURL = milalinProperties.get(ipk, "url");
        }
    }

    /**
     * Probes directories under the help path from most to least specific,
     * help_<language>_<country>, then help_<language>, then help, and appends the first one that
     * exists to the help URL; e.g. locale zh_CN with only help_zh present gives <url>/help_zh.
     * When none exists, the bare help URL is returned.
     */
    public String getHelpURL() {
        String hk ="milalin.path" + "." + "help";
        String helpRootPATH = milalinProperties.get(hk,"path");
        String helpRootURL = milalinProperties.get(hk, "url");
        Locale lc = getLocale();
        String helppath = "help_" + lc.getLanguage() + "_" + lc.getCountry();
        File file = new File(helpRootPATH + File.separator + helppath);
        if (file.exists() && file.isDirectory()) {
            return helpRootURL + "/" + helppath;
        }

        helppath = "help_" + lc.getLanguage();
        file = new File(helpRootPATH + File.separator + helppath);

        if (file.exists() && file.isDirectory()) {
            return helpRootURL + "/" + helppath;
        }

        helppath = "help";
        file = new File(helpRootPATH + File.separator + helppath);
        if (file.exists() && file.isDirectory()) {
            return helpRootURL + "/" + helppath;
        }

        return helpRootURL;
    }

    /**
     * Same probe order as getHelpURL, but returns the matching directory's file-system path, or
     * the configured help path when no directory matches.
     */
    public String getHelpPATH() {
        String helpRootPATH = milalinProperties.get("milalin.path" + "." + "help","path");
        Locale lc = getLocale();
        String helppath = "help_" + lc.getLanguage() + "_" + lc.getCountry();
        File file = new File(helpRootPATH + File.separator + helppath);
        if (file.exists() && file.isDirectory()) {
            return file.getPath();
        }

        helppath = "help_" + lc.getLanguage();
        file = new File(helpRootPATH + File.separator + helppath);

        if (file.exists() && file.isDirectory()) {
            return file.getPath();
        }

        helppath = "help";
        file = new File(helpRootPATH + File.separator + helppath);
        if (file.exists() && file.isDirectory()) {
            return file.getPath();
        }

        return helpRootPATH;
    }

    /*
     * Date format method
     */
    public String getDateFormat() {
       return dateFormat;
    }

    public void setDateBriefFormat(String format) {
        // Both date format setters last only until the next reset, which rereads the formats from
        // properties.
        this.dateBriefFormat = format;
    }

    public String getDateBriefFormat() {
        return dateBriefFormat;
     }


    public void setDateFormat(String format) {
       this.dateFormat = format;
    }


    /*
     * Locale method
     */
    public Locale getLocale() {
        // Falls back lazily to the JVM default locale, so getHelpURL, getLocalePath and toString
        // can call methods on the result directly.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        //clear all binded properties except resource bundle
        sysBundleNames = new Hashtable<String, String>();
        sysResourceBundles = new Hashtable<String, ResourceBundle>();
    }

    /**
     * Loads bundleName for the current locale through the thread's context class loader and
     * registers it under key; a null key or name, a missing class loader or a
     * MissingResourceException leaves the tables untouched, so the next lookup for that key tries
     * again.
     */
    public void setResourceBundle(String key, String bundleName) {
    	
        if ((key == null) || (bundleName == null)) {
            return;
        }
        //new ResourceBundle
        ResourceBundle resourceBundle = null;
        //get class loader
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if ((cl != null) && (this.getLocale() != null)) {
            try {

                // getBundle searches the candidate locales from most to least specific, e.g.
                // name_zh_CN, name_zh, then the base name, so a partial translation still
                // resolves.
                resourceBundle = ResourceBundle.getBundle(bundleName,
                        this.getLocale(), cl);
            } catch (MissingResourceException e) {
            	if(e!=null){
            		e.printStackTrace();
            	}
            }
        }

        if (resourceBundle != null) {
            //remember resource bundle name
            sysBundleNames.put(key, bundleName);
            sysResourceBundles.put(key, resourceBundle);
        }
    }

    public void setUnicode(boolean isUnicode) {
        this.isUnicode = isUnicode;
    }

    public boolean isUnicode() {
        return isUnicode;
    }

    /**
     * getString reads through whatever bundle this key resolves to.
     */
    public void setDefaultKey(String key) {
        defaultKey = key;
    }

    /**
     * get locale string for specific key
     */
    public String getString(String attribute) {
    	// Goes through getPropertyString, so the attribute itself is first tried as a property
    	// path before the default key's bundle is used.
    	return getPropertyString(defaultKey, attribute);
    }
    public String getProgramString(String program, String attribute) {
    	// Program strings use milalin.program.<program> as the key, e.g. program order gives
    	// milalin.program.order, which is where getResourceName stops its upward walk.
    	String xmlpath = "milalin.program" + "." +program;
    	return getPropertyString(xmlpath,attribute);
    }
    
    /**
     * get locale string for attribute:key.attributes
     * @param key
     * @param attribute
     * @return
     */
    public String getPropertyString(String key, String attribute) {
    	// With a null key or attribute, the attribute is returned as it is, so a null attribute
    	// returns null.
    	if ((key == null) || (attribute == null)) {
            return attribute;
        }

        //get its resource bundle first
        ResourceBundle resourceBundle = getResourceBundle(attribute,key);
        // The lookup above passes the attribute as the path and key as the stop point: for key
        // milalin.program.order and attribute milalin.program.order.title.text, ResourceBundle
        // attributes are tried on ...title.text, ...title, then milalin.program.order. The
        // attribute also serves as the value when no bundle has it.
        String value = attribute;
        //if we can not get right resource bundle, we use its default key
        //default key only used in XML configure file
        if (resourceBundle == null) {
            // Fallback: the bundle registered for the key itself, which may be the default
            // "milalin".
            resourceBundle = getResourceBundle(key);
        }

            if (resourceBundle != null) {
                // A missing entry is reported through MilaLin.appendMessage when an instance
                // exists, and the attribute stays as the value.
                try {
                    value = resourceBundle.getString(attribute);
                } catch (MissingResourceException e) {
                	if(e!=null){
    	                MilaLin milalin = MilaLin.getInstance();
    	
    	                if (milalin != null) {
    						StringBuilder error = new StringBuilder();
    						error.append("MissingResourceException when get resource bundle string![attribute=");
    						error.append(attribute);
    						error.append("] - ");
    						if(e!=null){
    							error.append(e.getMessage());
    						}
    						milalin.appendMessage(4, error.toString(), 1);
    	                }
                	}
                }
            }
        if (value==null) {
            value = attribute;
        }
        // This runs after the fallbacks, so even an untranslated attribute goes through
        // native2utf.
        if (isUnicode) {
            return HttpUtility.native2utf(value);
        } else {
            return value;
        }
    }

    /*
     * Target bundlename from the attribute resourceBundle attribute
     */
    public String getResourceName(String key, String termKey) {
        // Walks up dotted names, dropping the last segment each time, until a ResourceBundle
        // attribute is found; it stops once key equals termKey or has no dot past index 0. With
        // termKey null only key itself is checked. E.g. key a.b.c with termKey a tries a.b.c, a.b,
        // then a.
        String value = milalinProperties.get(key,"ResourceBundle");
        
        if(value==null){
	        int loc = key.lastIndexOf(".");
	        if(loc > 0 && termKey!=null && !key.equals(termKey)){
	        	key=key.substring(0, loc);
	        	value=getResourceName(key,termKey);
	        }
        }
        return value;
    }

    /**
     * get resource bundle
     */
    public ResourceBundle getResourceBundle(String key) {
        return getResourceBundle(key, null);
    }

    /**
     * The bundle is cached under key, the name asked for, even when it was found on a parent name,
     * so later calls for the same key are a single table read.
     */
    public ResourceBundle getResourceBundle(String key,String termKey) {
        ResourceBundle myresource = sysResourceBundles.get(key);
        if (myresource == null) {
            //check hierarchy attribute
        	String newkey=key;
            String resourceName = getResourceName(newkey,termKey);
            if (resourceName != null) {
                setResourceBundle(newkey, resourceName);
                myresource = sysResourceBundles.get(newkey);
                if (myresource != null) {
                    sysResourceBundles.put(key, myresource);
                }
            }
        }
        return myresource;
    }

    /**
     * Resolves through getObjectAttribute instead of get, trying the full name and then each
     * parent, e.g. order.item.price, order.item, order; the loop ends at a name with no dot past
     * index 0.
     */
    public ResourceBundle getObjectResourceBundle(String objectName) {
        if (objectName == null) {
            return null;
        } else {
        	ResourceBundle myresource = sysResourceBundles.get(objectName);
            if (myresource != null) {
            	return myresource;
            }
        }
        
        String resourceName = null;
        String myName = objectName;
        while (resourceName == null) {
            resourceName = milalinProperties.getObjectAttribute(myName,
                    "ResourceBundle");
            if (resourceName != null) {
                break;
            } else {
                //check hierarchy attribute
                int loc = myName.lastIndexOf(".");
                if (loc > 0) {
                	myName = myName.substring(0, loc);
                } else {
                    break;
                }
            }
        }

        ResourceBundle myresource = null;
        if (resourceName != null) {
            // Registered under the full object name, so objects that share a parent's bundle each
            // get their own cache entry.
            setResourceBundle(objectName, resourceName);
            myresource = sysResourceBundles.get(objectName);
        }
        return myresource;
    }

    /**
     * get locale string from the specified type and key
     * the resource property file should defined as locale_lan_count.properties
     *
     * or <programName>_lan_count.properties
     * @return locale string
     */
    public String getObjectString(String type, String key) {
        // Tries the bundle for type, then the bundle for the object named default, then falls back
        // to key itself; only a miss in the default bundle is reported, and a miss in the type
        // bundle passes silently.
        if ((type == null) || (key == null)) {
            return key;
        }

        String value = null;

        //get resource bundle first
        ResourceBundle my = getObjectResourceBundle(type);

        if (my != null) {
            try {
                value = my.getString(key);
            } catch (MissingResourceException e) {
            }
        }
        // A type of default is not searched a second time.
        if ((value == null) && (!type.equals("default"))) {
            ResourceBundle de = getObjectResourceBundle("default");
            if (de != null) {
                try {
                    value = de.getString(key);
                } catch (MissingResourceException e) {
                    MilaLin milalin = MilaLin.getInstance();

                    if (milalin != null) {
                        StringBuilder error = new StringBuilder();
						error.append("MissingResourceException when get resource bundle![type=");
						error.append(type);
						error.append(", key=");
						error.append(key);
						error.append("] - ");
						if(e!=null){
							error.append(e.getMessage());
						}
						milalin.appendMessage(3, error.toString(), 1);
                    }
                }
            }
        }
        if (value == null) {
            value = key;
        }

        if (isUnicode) {
            return HttpUtility.native2utf(value);
        } else {
            return value;
        }
    }

    /**
     * Exact, case-sensitive match against the configured codes, so zh matches zh but not ZH.
     */
    public boolean isValidLanguage(String language) {
        if (validLanguages == null) {
            return true;
        }

        Enumeration<String> e = validLanguages.elements();
        while (e.hasMoreElements()) {
            String lang = (String) e.nextElement();
            if (language.equals(lang)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * get valid Locales
     * @param locale 指定的语言环境，目的是为了将语言转为相适应的文字
     * @return
     */
    public String[][] getValidLocales(Locale locale) {
    	//change default language to specified language;
    	Locale lc=Locale.getDefault();
    	// Display names are taken from the JVM-wide default locale, so the default is switched to
    	// the given locale for this call and restored afterwards.
    	Locale.setDefault(locale);
    	String[][] v_locales=getValidLocales();
    	Locale.setDefault(lc);
    	
    	return v_locales;
    }
    
    /**
     * Each available locale contributes its currency code; a locale without a country makes
     * Currency.getInstance throw, which is logged and skipped, and a region without a currency
     * yields null and is skipped.
     */
    public Currency[] getValidCurrency() {
    	if (validCurrency == null) {
    		//build currency code list
    		Locale[] lcs = Locale.getAvailableLocales();
    		int len = lcs.length;
    		Vector<String> v=new Vector<String>();
    		for (int i = 0; i < len; i++) {
    			if(lcs[i]!=null){
    				Currency c=null;
    				try{
    					c=Currency.getInstance(lcs[i]);
    				}catch(IllegalArgumentException e){
    					MilaLin milalin=MilaLin.getInstance();
    					if(milalin!=null){
    						StringBuilder error = new StringBuilder();
    						error.append("IllegalArgumentException when get currency![locale=");
    						error.append(lcs[i]);
    						error.append("] - ");
    						if(e!=null){
    							error.append(e.getMessage());
    						}
    						milalin.appendMessage(3,error.toString(),1);
    					}
    				}
    				if(c!=null){
	    				v.add(c.getCurrencyCode());
	    			}
				}
			}
    		len = v.size();
    		validCurrency= new Currency[len];
    		for(int i=0;i<len;i++){
    			String code=(String)v.get(i);
    			try{
    				validCurrency[i]=Currency.getInstance(code);
    			}catch(IllegalArgumentException e){
					MilaLin milalin=MilaLin.getInstance();
					if(milalin!=null){
						StringBuilder error = new StringBuilder();
						error.append("IllegalArgumentException when get currency![locale=");
						error.append(code);
						error.append("] - ");
						if(e!=null){
							error.append(e.getMessage());
						}
						milalin.appendMessage(3,error.toString(),1);
					}
				}
    		}
    	}
    	return validCurrency;
    }

    /**
     * get valid locale ,valid language and valid country
     */
    public String[][] getValidLocales() {
        // Fills a table sized for all available locales, counting matches in v_len, then copies
        // only the first v_len rows; each row holds language code, display language, country code
        // and display country. E.g. with valid languages zh and en, the zh and en locales the JVM
        // offers remain.
        Locale[] lcs = Locale.getAvailableLocales();
        int len = lcs.length;
        int v_len = 0;
        String[][] locales = new String[len][4];
        for (int i = 0; i < len; i++) {
            String language = lcs[i].getLanguage();
            if (isValidLanguage(language)) {
                locales[v_len][0] = lcs[i].getLanguage();
                locales[v_len][1] = lcs[i].getDisplayLanguage();
                locales[v_len][2] = lcs[i].getCountry();
                locales[v_len][3] = lcs[i].getDisplayCountry();
                v_len++;
            }
        }
        String[][] v_locales = new String[v_len][4];
        for (int i = 0; i < v_len; i++) {
            v_locales[i][0] = locales[i][0];
            v_locales[i][1] = locales[i][1];
            v_locales[i][2] = locales[i][2];
            v_locales[i][3] = locales[i][3];
        }

        return v_locales;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes show in later calls until
     * the next reset.
     */
    public String[] getValidCharacterEncodings() {
        return characterEncodings;
    }

    public static String[][] GetAvailableLocales(Locale locale) {
        //change default language to specified language;
    	Locale lc=Locale.getDefault();
    	// Same switch of the default locale as getValidLocales(Locale), but over every available
    	// locale, with no language filter.
    	Locale.setDefault(locale);
    	String[][] locales=GetAvailableLocales();
    	Locale.setDefault(lc);
    	
    	return locales;
    }

    public static String[][] GetAvailableLocales() {
        Locale[] lcs = Locale.getAvailableLocales();
        int len = lcs.length;
        String[][] locales = new String[len][4];
        for (int i = 0; i < len; i++) {
            locales[i][0] = lcs[i].getLanguage();
            locales[i][1] = lcs[i].getDisplayLanguage();
            locales[i][2] = lcs[i].getCountry();
            locales[i][3] = lcs[i].getDisplayCountry();
        }
        return locales;
    }

    public static String[][] GetAvailableLanguages() {
        // FULL ISO Language Code List
        Locale[] lcs = Locale.getAvailableLocales();
        //Filter duplicate language codes
        Vector<String> lan_code = new Vector<String>();
        Vector<String> lan_display = new Vector<String>();
        for (int i = 0; i < lcs.length; i++) {
            // Keeps the first locale seen for each language code, so the display name comes from
            // that locale; codes and names stay at matching positions in the two vectors.
            if (!lan_code.contains(lcs[i].getLanguage())) {
                lan_code.add(lcs[i].getLanguage());
                lan_display.add(lcs[i].getDisplayLanguage());
            }
        }

        int len = lan_code.size();
        String allLanguages[][] = new String[len][2];
        for (int i = 0; i < len; i++) {
            allLanguages[i][0] = (String) lan_code.get(i);
            allLanguages[i][1] = (String) lan_display.get(i);
        }
        return allLanguages;
    }

    public static String[][] GetAvailableCountrys() {
        // FULL ISO Country Code List
        Locale[] lcs = Locale.getAvailableLocales();
        Vector<String> c_code = new Vector<String>();
        Vector<String> c_display = new Vector<String>();
        for (int i = 0; i < lcs.length; i++) {
            // Skips language-only locales, whose country is empty, and keeps the first occurrence
            // of each country code.
            if (!c_code.contains(lcs[i].getCountry())
                    && (lcs[i].getCountry().length() >= 1)) {
                c_code.add(lcs[i].getCountry());
                c_display.add(lcs[i].getDisplayCountry());
            }
        }

        int len = c_code.size();
        String allCountrys[][] = new String[len][2];
        for (int i = 0; i < len; i++) {
            allCountrys[i][0] = (String) c_code.get(i);
            allCountrys[i][1] = (String) c_display.get(i);
        }
        return allCountrys;
    }

    /**
     * check whether the path file exist;For fast data process, do not contianer
     * charset prefix
     */
    public String getLocalePath(String path, String suffix) {
    	// Tries path_<language>_<country>.<suffix>, then path_<language>.<suffix>, and returns the
    	// first that exists; e.g. path conf/menu, suffix xml and locale zh_CN try
    	// conf/menu_zh_CN.xml and conf/menu_zh.xml, else conf/menu.xml is returned without
    	// checking that it exists.
    	Locale lc=getLocale();
        StringBuilder fullpath = new StringBuilder();
        fullpath.append(path).append("_").append(lc.getLanguage()).append("_")
                .append(lc.getCountry());
        if (suffix != null) {
            fullpath.append(".").append(suffix);
        }
        String p = fullpath.toString();
        File f = new File(p);
        if (f.exists()) {
            return p;
        }

        fullpath = new StringBuilder();
        fullpath.append(path).append("_").append(lc.getLanguage());
        if (suffix != null) {
            fullpath.append(".").append(suffix);
        }
        p = fullpath.toString();
        f = new File(p);
        if (f.exists()) {
            return p;
        }
        if (suffix == null) {
            return path;
        }
        return path + "." + suffix;
    }
    
    /*
     * 根据文件名获取其对应的 mime 类型
     */
    public String getMimeTypeFromFileName(String filepath,String defaultType) {
    	File file=null;
    	// A null path becomes a null File, which yields defaultType or application/octet-stream,
    	// with no name property.
    	if(filepath != null){
    		file=new File(filepath);
    	}
    	return getMimeTypeFromFileName(file,defaultType);
	}
	public String getMimeTypeFromFileName(File file,String defaultType) {
		String mimeType=null;
		String fileName=null;
		if(file != null){
			fileName=file.getName();
			// The extension after the last dot is looked up, and a dot at index 0, as in .profile,
			// counts as no extension. Because getMimeTypeFromFileSuffix falls back to
			// application/octet-stream, defaultType is used only when there is no file or no dot.
			int i = fileName.lastIndexOf('.');
			if (i > 0 && i < fileName.length()) {
				String extType = fileName.substring(i + 1, fileName.length());
				mimeType=getMimeTypeFromFileSuffix(extType);
				if(mimeType!=null && mimeType.trim().length() > 0){
					mimeType=mimeType.trim();
					// Text types get the current encoding appended, e.g. a table value text/html
					// becomes text/html;charset=UTF-8.
					if(mimeType.indexOf("text") == 0){
						if(getCharacterEncoding() != null){
							mimeType += ";charset=" + getCharacterEncoding();
						}
					}
				}
			}
		}
		if(mimeType==null || mimeType.length() < 1){
			if(defaultType==null){
				mimeType="application/octet-stream";
			}else{
				mimeType=defaultType;
			}
		}
		
		// When a file was given, its name is attached through DataUtility.SetMimeProperty under
		// "name".
		if(fileName!=null){
			mimeType=DataUtility.SetMimeProperty(mimeType, "name", fileName);
		}
		return mimeType;
	}
	
	/*
	 * 根据文件后缀获取其对应的 mime 类型
	 */
	public String getMimeTypeFromFileSuffix(String extType) {
		Properties mimeProperties =MilaLin.getInstance().getMimeProperties();
		String mimeType=null;
		// Extensions are lowercased before lookup, so keys in the MIME table must be lowercase to
		// match; a null or unknown extension gives application/octet-stream, so this method never
		// returns null.
		if (mimeProperties != null && extType!=null) {
			//不区分大小写
			mimeType = mimeProperties.getProperty(extType.toLowerCase());
		}

		if (mimeType == null) {
			mimeType = "application/octet-stream";
		} 
		return mimeType;
	}
	
	/*
	 * 根据 mime 类型获取其对应的文件后缀
	 */
	public String getFileSuffixFromMimeType(String mimeType) {
		Properties mimeProperties =MilaLin.getInstance().getMimeProperties();
		String suffix=null;
		if (mimeType != null && mimeProperties != null) {
			//是否指定charset
			int loc=mimeType.indexOf(";");
			String mytype=mimeType;
			// Parameters after a ';' are cut off, and the rest is lowercased and trimmed.
			if(loc>0){
				mytype = mimeType.substring(0, loc).toLowerCase().trim();
			}
			
			//区分大小写
			loc=mytype.indexOf("text/");
			// Types with text/ are answered from the name alone: text/plain gives txt,
			// text/html;charset=UTF-8 gives html. Other types are matched in reverse against the
			// MIME table values, compared with the string as passed, and the first match in the
			// table's enumeration order wins; failing that, the subtype after the last slash is
			// returned, e.g. image/x-foo gives x-foo.
			if(loc < 0){
				Enumeration<?> e=mimeProperties.propertyNames();
				String mime;
				while(e.hasMoreElements()){
					suffix=(String)e.nextElement();
					mime=(String)mimeProperties.getProperty(suffix);
					if(mimeType.equals(mime)){
						return suffix;
					}
				}
				loc=mytype.lastIndexOf("/");
				if(loc >0 ){
					suffix=mytype.substring(loc+1,mytype.length());
				}
				return suffix;
			}else{
				suffix=mytype.substring(loc+5,mytype.length());
				if(suffix.equalsIgnoreCase("plain")){
					suffix="txt";
				}
			}
		}
		return suffix;
	}
	
	
    public String toString() {
    	// E.g. zh_CN;UTF-8.
    	return getLocale().toString() + ";" + getCharacterEncoding();
    }
}
