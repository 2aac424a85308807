/*
 * Models one translation entry: an original text, its language and the translated text, kept as
 * the entry's name, tied to a target object. GetTranslation resolves a text for an object by
 * loading that object's entries through a host search and caching them as a host parameter under
 * objectName plus :DICTIONARY; later calls read the cached array. Lookup prefers an entry for the
 * requested or host-locale language, then a zh_CN entry, and finally returns the original
 * unchanged.
 */
package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.User;
import net.milalin.util.StringHash;

public class ObjectDictionary extends ObjectStructure{
	public final static String OBJECT = "ObjectDictionary";
	public final static String FIELD_ID = "dictionary_id";
	public final static String FIELD_CODE = "dictionary_code";
	public final static String FIELD_NAME = "dictionary_name"; 
	public final static String FIELD_ORIGINAL = "dictionary_original";
	public final static String FIELD_LANGUAGE = "dictionary_language";
	public final static String FIELD_TARGETOBJECT = "dictionary_targetObject";
	public final static String FIELD_TARGETFIELDS = "dictionary_targetFields";
	public final static String FIELD_PROPERTY = "dictionary_property";
	/**
	 * Suffix appended to an object name to form the host parameter key of its cached entries.
	 */
	public static final String OBJECT_DICTIONARY = ":DICTIONARY";
	String language;
	String original;
	String targetObject;
	String targetFields;
	String property;

	public ObjectDictionary(StringHash info) {
		super(info);		
	}
	
	/**
	 * Normal users of the host get right level 2; everyone else gets 0.
	 */
	protected int _getRight(Host host, User user) {
		int right = 0;
		if (user != null && user.isNormalUser(host)){
			right = 2;
		}
		return right;
	}
	
	/**
	 * Base fields are set first, then this entry's own columns; a null map only reaches the base
	 * class.
	 */
	public void setInfo(StringHash info){
		super.setInfo(info);
		if (info != null) {
			setName(info.get(FIELD_NAME));
			setOriginal(info.get(FIELD_ORIGINAL));
			setLanguage(info.get(FIELD_LANGUAGE));
			setTargetObject(info.get(FIELD_TARGETOBJECT));
			setTargetFields(info.get(FIELD_TARGETFIELDS));
			setProperty(info.get(FIELD_PROPERTY));
		}
	}
	
	/**
	 * Adds this entry's columns to the map built by the base class, and returns the base result
	 * unchanged when it is null.
	 */
	public StringHash getInfo(){
		StringHash info = super.getInfo();
		if (info != null) {
			info.put(FIELD_NAME, getName());
			info.put(FIELD_ORIGINAL, getOriginal());
			info.put(FIELD_LANGUAGE, getLanguage());
			info.put(FIELD_TARGETOBJECT, getTargetObject());
			info.put(FIELD_TARGETFIELDS, getTargetFields());
			info.put(FIELD_PROPERTY, getProperty());
		}
		return info;
	}
	
	public String getProperty(){
		return property;
	}
	
	public void setProperty(String property){
		this.property = property;
	}
	
	public String getLanguage(){
		return language;
	}
	
	public void setLanguage(String language){
		this.language =language;
	}
	
	public String getOriginal(){
		return original;
	}
	
	public void setOriginal(String original){
		this.original = original;
	}
	
	public String getTargetFields(){
		return targetFields;
	}
	
	public void setTargetFields(String targetFields){
		this.targetFields = targetFields;
	}
	
	public String getTargetObject(){
		return targetObject;
	}
	
	public void setTargetObject(String targetObject){
		this.targetObject = targetObject;
	}
	
	/**
	 * Example: original Save with language null and host locale en_US first tries an en_US entry
	 * for Save, then a zh_CN entry, then returns Save. Originals match case-sensitively and
	 * languages ignoring case; a null original returns null.
	 */
	public static String GetTranslation(Host host, String objectName, String original, String language){
		String translation = null;
		if (original != null) {
			ObjectDictionary[] dictionary = getDictionary(host, objectName);
			if (dictionary != null && dictionary.length > 0){
				if (language == null && host != null && host.isAlive()){
					LocaleManager lm = host.getLocaleManager();
					if (lm != null) {
						// Builds a key such as en_US from the host locale.
						language = lm.getLocale().getLanguage() + "_" + lm.getLocale().getCountry();
					}
				}
				if (language != null)
					for(int i = 0 ;i < dictionary.length; i ++){
						if (original.equals(dictionary[i].getOriginal()) && language.equalsIgnoreCase(dictionary[i].getLanguage())){
							translation = dictionary[i].getName();
							break;
						}
					}
				// The zh_CN pass is skipped when zh_CN was already the requested language, because
				// the first pass covered it.
				if (translation == null && (language == null || !language.equalsIgnoreCase("zh_CN"))){
					for(int i = 0 ;i < dictionary.length; i ++){
						if (original.equals(dictionary[i].getOriginal())){
							String lan = dictionary[i].getLanguage();
							if (lan != null && lan.equalsIgnoreCase("zh_CN")){
								translation = dictionary[i].getName();
								break;
							}							
						}
					}
				}								
			}
		}
		if (translation == null){
			translation = original;
		}
		return translation;
	}
	/**
	 * A cached array is used as is; anything else under the key leads to a fresh search.
	 */
	private static ObjectDictionary[] getDictionary(Host host, String objectName){
		ObjectDictionary[] dictionary = null;
		if (host != null && host.isAlive() && objectName != null) {
			Object obj = host.getParameter(getDictionaryKey(objectName));
			if (obj instanceof ObjectDictionary[]) {
				dictionary = (ObjectDictionary[])obj;
			}
			else {
				dictionary = getUpdateDictionary(host,objectName);
			}
		}
		return dictionary;
	}
	/**
	 * Searches entries whose target object is objectName, ordered by code, casting each result row
	 * to StringHash, and caches the array. When nothing matches nothing is cached, so the next
	 * lookup searches again.
	 */
	private static ObjectDictionary[] getUpdateDictionary(Host host, String objectName){
		ObjectDictionary[] dictionary = null;
		if (host != null && host.isAlive() && objectName != null) {
			TObject tobject = host.getObject(OBJECT);
			if (tobject != null) {
				Condition condition = new Condition();
				condition.add(FIELD_TARGETOBJECT,objectName);
				condition.setOrder(FIELD_CODE);
				Object[] obs = host.search(tobject, condition);
				if (obs != null && obs.length > 0) {
					dictionary = new ObjectDictionary[obs.length];
					for(int i=0; i < obs.length; i++){
						if (obs[i] != null) {
							dictionary[i] = new ObjectDictionary((StringHash)obs[i]);
						}
					}
					host.setParameter(getDictionaryKey(objectName), dictionary);
					return dictionary;
				}
			}
		}
		return dictionary; 

	}
	/**
	 * For example, Task gives Task:DICTIONARY.
	 */
	public static String getDictionaryKey(String objectName){
		return objectName + OBJECT_DICTIONARY;
	}

	@Override
	public String getObjectName() {
		return OBJECT;
	}
	
	
}
