/*
 * Describes one executable command read from the property configuration. The constructors split an
 * optional "object.<name>.<command>" prefix and build the property path, and initial() loads the
 * class, show flag, right, security, item units and default parameters from it. Defaults live in
 * orignalParameters. The parameters overlay is created on the first setParameter or getParameter
 * call and discarded by getParameters, so overrides last for one read. getHttpParameters turns
 * that read into a URL query fragment, while getCopy and getItemUnits hand out copies.
 */
package net.milalin.object;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.milalin.system.LocaleManager;
import net.milalin.system.PropertyNode;
import net.milalin.system.Right;
import net.milalin.system.MilaLinProperties;

public class Command {
	public static final String COMMAND_ANONYMOUS = "anonymous";
	public static final String COMMAND_INDEX = "index";
	public static final String COMMAND_LIST = "list";
	public static final String COMMAND_TREE = "tree";
	public static final String COMMAND_ADD = "add";
	public static final String COMMAND_ADDSAME = "addSame";
	public static final String COMMAND_ADDSUB = "addSub";
	public static final String COMMAND_ADDINSERT = "addInsert";
	public static final String COMMAND_OPEN = "open";
	public static final String COMMAND_OPENBLOB = "openBlob";
	public static final String COMMAND_READBLOB = "readBlob";
	public static final String COMMAND_READ = "read";
	public static final String COMMAND_EDIT = "edit";
	public static final String COMMAND_MOVE = "move";
	public static final String COMMAND_LINK = "link";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String COMMAND_REMOVE = "remove";
	public static final String COMMAND_SEARCH = "search";
	public static final String COMMAND_QUICKSEARCH = "textSearch";
	public static final String COMMAND_OLEBLOB = "oleRead";
	public static final String COMMAND_SET = "set";
	public static final String COMMAND_EXPORT = "export";
	public static final String COMMAND_IMPORT = "import";
	public static final String COMMAND_UPLOAD = "upload";
	public static final String COMMAND_DOWNLOAD = "download";
	public static final String COMMAND_BROWSE = "browse";
	public static final String COMMAND_AUDIT = "audit";
	/**
	 * KEY_PARAMETER and KEY_ITEM are the child segments initial() appends to xmlPath;
	 * ATTRIBUTE_CLASS, ATTRIBUTE_SHOW, ATTRIBUTE_RIGHT and ATTRIBUTE_USER name the attributes it
	 * reads there.
	 */
	public static final String KEY_PARAMETER = "parameter";
	public static final String KEY_ITEM = "item";
	public static final String KEY_DESKTOP = "desktop";
	public static final String KEY_TOOLBAR = "toolbar";
	public static final String ATTRIBUTE_SHOW = "show";
	public static final String ATTRIBUTE_USER = "user";
	public static final String ATTRIBUTE_RIGHT = "right";
	public static final String PARA_RECORD = "record";
	
	/**
	 * Null for commands not bound to an object; when set, initial() uses the object-aware lookups
	 * and parent-chain parameter inheritance.
	 */
	protected String objectName;
	String programName;
	protected String name;
	protected String className;
	protected String show;
	Unit[] itemUnits;
	Hashtable<String,String> orignalParameters;
	/**
	 * Per-call overlay: null until setParameter or getParameter clones the defaults into it, and
	 * reset to null by getParameters.
	 */
	Hashtable<String,String> parameters;
	/**
	 * Int codes from Right: right comes from the right attribute, security from the user
	 * attribute.
	 */
	protected int security;
	protected int right;
	String xmlPath;
	
	//object = null
	public Command(String name){
		// Runs no initial(), so the parameter tables stay null until an accessor creates them;
		// getCopy fills the rest through setters.
		this.name = name;
	}

	/**
	 * Example: "object.Order.list" gives objectName "Order", name "list" and xmlPath
	 * "command.object.Order.list", and the objectName argument is ignored. A prefixed name with no
	 * further dot leaves objectName and name null.
	 */
	public Command(String objectName,String commandName,MilaLinProperties xmlProperties){
		if(commandName.startsWith("object.")){
			String s = commandName.substring("object.".length(),commandName.length());
			int loc = s.indexOf('.');
			if(loc > 0){
				this.objectName = s.substring(0,loc);
				this.name = s.substring(loc + 1,s.length());
			}
		}
		else{
			this.name = commandName;
			this.objectName = objectName;
		}
		xmlPath = new StringBuilder().append("command").append(".").append(commandName).toString();
		initial(commandName,xmlProperties);
	}

	/**
	 * A prefixed name builds xmlPath from the short name ("object.Order.list" gives
	 * "command.list") and ignores the xmlPath argument. An unprefixed name is appended to that
	 * argument and the command stays objectless.
	 */
	public Command(String commandName,MilaLinProperties xmlProperties,String xmlPath){
		if(commandName.startsWith("object.")){
			String s = commandName.substring("object.".length(),commandName.length());
			int loc = s.indexOf('.');
			if(loc > 0){
				this.objectName = s.substring(0,loc);
				this.name = s.substring(loc + 1,s.length());
			}
			this.xmlPath = new StringBuilder().append("command").append(".").append(this.name).toString();
		}
		else{
			this.name = commandName;
			this.xmlPath = xmlPath + "." + commandName;
		}
		initial(commandName,xmlProperties);
	}
	
	/**
	 * Reads everything beneath xmlPath, so the constructor must assign xmlPath and objectName
	 * first.
	 */
	protected void initial(String commandName, MilaLinProperties milalinProperties){
		orignalParameters = new Hashtable<String,String>();
		String righttype;
		String usertype;
		if(objectName != null){
			orignalParameters.put("object_name",objectName);
			className = milalinProperties.getObjectProperty(objectName,xmlPath,ATTRIBUTE_CLASS);
			show = milalinProperties.getObjectProperty(objectName,xmlPath,ATTRIBUTE_SHOW);
			righttype = milalinProperties.getObjectProperty(objectName,xmlPath,ATTRIBUTE_RIGHT);
			usertype = milalinProperties.getObjectProperty(objectName,xmlPath,ATTRIBUTE_USER);
			itemUnits = Unit.GetUnits(milalinProperties,objectName,new StringBuilder(String.valueOf(xmlPath)).append(".").append(KEY_ITEM).toString());
			// Walks the object name up its dotted parents, e.g. "Sales.Order", "Sales", "Default".
			// Keys already present are skipped, so the nearest level that defines a key wins; each
			// value is read through the command's own objectName.
			String myObjectName = objectName;
			while(myObjectName != null){
				Vector<String> v_pars = milalinProperties.getObjectProperties(myObjectName,new StringBuilder(String.valueOf(xmlPath)).append(".").append(KEY_PARAMETER).toString());
				if(v_pars != null && v_pars.size() > 0){
					int len = v_pars.size();
					for(int i = 0; i < len; i++){
						String para_key = (String)v_pars.get(i);
						if(orignalParameters.get(para_key) == null){
							String para_value = milalinProperties.getObjectProperty(objectName,new StringBuilder(String.valueOf(xmlPath)).append(".").append(KEY_PARAMETER).append(".").append(para_key).toString(),"value");
							if(para_key != null && para_value != null) orignalParameters.put(para_key,para_value);
						}
					}
				}
				// Stops once Default has been processed; a name without a dot after index 0 goes
				// straight to Default next.
				if(myObjectName.equalsIgnoreCase("Default")) break;
				int loc = myObjectName.lastIndexOf(".");
				if(loc > 0) myObjectName = myObjectName.substring(0,loc);
				else myObjectName = "Default";
			}
		}
		else{
			// Objectless commands get no inheritance, and className stays null.
			PropertyNode pnode = milalinProperties.getPropertyNode(xmlPath);
			show = milalinProperties.getAttribute(pnode,ATTRIBUTE_SHOW);
			righttype = milalinProperties.getAttribute(pnode,ATTRIBUTE_RIGHT);
			usertype = milalinProperties.getAttribute(pnode,ATTRIBUTE_USER);
			itemUnits = Unit.GetUnits(milalinProperties,new StringBuilder(String.valueOf(xmlPath)).append(".").append(KEY_ITEM).toString());
			Vector<String> v_para = milalinProperties.getProperties(pnode,"parameter");
			if(v_para != null && v_para.size() > 0){
				int len = v_para.size();
				for(int i = 0; i < len; i++){
					String para_key = (String)v_para.get(i);
					String para_value = milalinProperties.get(pnode,new StringBuilder(KEY_PARAMETER).append(".").append(para_key).toString(),"value");
					if(para_key != null && para_value != null){
						// A literal "null" value deletes the key instead of storing the text.
						if(para_value.equals("null")) orignalParameters.remove(para_key);
						else orignalParameters.put(para_key,para_value);
					}
				}
			}
		}
		// Defaults to the full commandName passed in, prefix included, unless the configuration
		// supplied it.
		if(orignalParameters.get("command_name") == null){
			orignalParameters.put("command_name",commandName);
		}
		this.right = Right.GetRight(righttype);
		if(this.right == 0){
			this.right = 0;
		}
		this.security = Right.GetSecurity(usertype);
		// Written last, so the real object name replaces any configured object_name.
		if(objectName != null) orignalParameters.put("object_name",objectName);
	}

	/**
	 * Copies through setters instead of rerunning initial(), so no properties are read. className
	 * is not copied, and the login-client cache starts fresh. Item units arrive as per-element
	 * copies, and the parameter tables are shallow clones of String values.
	 */
	public Command getCopy(){
		Command command = new Command(this.getName());
		command.setObjectName(this.getObjectName());
		command.setXmlPath(this.getXmlPath());
		command.setShow(this.getShow());
		command.setSecurity(this.getSecurity());
		command.setRight(this.getRight());
		Unit[] itemUnits = this.getItemUnits();
		command.setItemUnits(itemUnits);
		if(this.parameters != null) command.setParameters((Hashtable)this.parameters.clone());
		if(this.orignalParameters != null) command.setOrignalParameters((Hashtable)this.orignalParameters.clone());
		return command;
	}
	
	public void setObjectName(String objectName){
		this.objectName = objectName;
	}
	
	public String getObjectName(){
		return objectName;
	}

	public void setClassName(String className){
		this.className = className;
	}
	
	public String getClassName(){
		return className;
	}

	/**
	 * A null value removes the key; a null key is ignored.
	 */
	public void setOrignalParameter(String key,String value){
		if(this.orignalParameters == null) this.orignalParameters = new Hashtable<String,String>();
		if(key != null){
			if(value != null) this.orignalParameters.put(key,value);
			else this.orignalParameters.remove(key);
		}
	}

	public String getOrignalParameter(String key){
		if(this.orignalParameters == null) this.orignalParameters = new Hashtable<String,String>();
		if(key != null) return this.orignalParameters.get(key);
		return null;
	}

	public void setOrignalParameters(Hashtable<String,String> parameters){
		if(parameters != null) this.orignalParameters = parameters;
	}
	
	public Hashtable<String,String> getOrignalParameters(){
		return orignalParameters;
	}

	public void setParameters(Hashtable<String,String> parameters){
		this.parameters = parameters;
	}

	/**
	 * The first call clones the defaults, so overrides never change orignalParameters; a null
	 * value removes the key from the overlay only.
	 */
	public void setParameter(String key,String value){
		if(this.orignalParameters == null) this.orignalParameters = new Hashtable<String,String>();
		if(this.parameters == null) this.parameters = (Hashtable)this.orignalParameters.clone();
		if(key != null){
			if(value != null) this.parameters.put(key,value);
			else this.parameters.remove(key);
		}
	}
	
	public void setParameter(String key,int value) {setParameter(key,String.valueOf(value));}
	public void setParameter(String key,long value) {setParameter(key,String.valueOf(value));}
	public void setParameter(String key,boolean value) {setParameter(key,String.valueOf(value));}
	public void setParameter(String key,double value) {setParameter(key,String.valueOf(value));}
	public void setParameter(String key,float value) {setParameter(key,String.valueOf(value));}

	public void appendParameters(Hashtable<String,String> parameters){
		if(parameters == null) return;
		Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
		if(iterator != null){
			while(iterator.hasNext()){
				Map.Entry<String, String> entry = iterator.next();
				if(entry != null) this.setParameter(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Returns a copy and consumes any overlay. For example, after setParameter("page","2") the
	 * first call includes page=2, and the next call returns only the defaults.
	 */
	public Hashtable<String,String> getParameters(){
		Hashtable<String,String> p;
		if(this.orignalParameters == null) this.orignalParameters = new Hashtable<String,String>();
		if(this.parameters == null) p = (Hashtable)this.orignalParameters.clone();
		else{
			p = (Hashtable)this.parameters.clone();
			if(this.parameters != null) this.parameters.clear();
			this.parameters = null;
		}
		return p;
	}
	
	/**
	 * Creates the overlay from the defaults if needed and leaves it in place, so the next
	 * getParameters call consumes it.
	 */
	public String getParameter(String key){
		if(this.orignalParameters == null) this.orignalParameters = new Hashtable<String,String>();
		if(parameters == null) this.parameters = (Hashtable)this.orignalParameters.clone();
		return this.parameters.get(key);
	}
	
	public void setXmlPath(String xmlPath){
		this.xmlPath = xmlPath;
	}
	
	public String getXmlPath(){
		return xmlPath;
	}
	
	public String getName(){
		return name;
	}

	public void setShow(String show){
		this.show = show;
	}
	
	public String getShow(){
		return show;
	}
	
	/**
	 * Consumes the overlay through getParameters. Each non-null value adds "&key=value", with the
	 * value URL-encoded in the locale's encoding and the key left as is. For example, {page=2}
	 * gives "&page=2", and no parameters give "". Order follows Hashtable enumeration; an
	 * unsupported encoding leaves the value raw.
	 */
	public String getHttpParameters(LocaleManager localeManager){
		StringBuilder sb = new StringBuilder();
		Hashtable<String,String> par = this.getParameters();
		if(par != null){
			Enumeration<String> e = par.keys();
			while(e.hasMoreElements()){
				String key = e.nextElement();
				String value = par.get(key);
				if(value != null){
					sb.append("&");
					sb.append(key);
					sb.append("=");
					String newvalue;
					try{
						newvalue = URLEncoder.encode(value,localeManager.getCharacterEncoding());
					}catch(UnsupportedEncodingException es){
						newvalue = value;
					}
					sb.append(newvalue);
				}
			}
		}
		return sb.toString();
	}
	
	public void setItemUnits(Unit[] itemUnits){
		this.itemUnits = itemUnits;
	}
	
	/**
	 * Returns a new array of per-element copies; null slots stay null, and a missing array gives
	 * null.
	 */
	public Unit[] getItemUnits(){
		Unit[] myitems = null;
		if(this.itemUnits != null){
			myitems = new Unit[this.itemUnits.length];
			for(int i = 0; i < this.itemUnits.length; i++){
				if(this.itemUnits[i] != null) myitems[i] = this.itemUnits[i].getCopy();
			}
		}
		else myitems = null;
		return myitems;
	}

	public void setSecurity(int security){
		this.security = security;
	}
	
	public int getSecurity(){
		return security;
	}

	public void setRight(int right){
		this.right = right;
	}
	
	public int getRight(){
		return right;
	}
	
	@Override
	public String toString(){
		// Produces e.g. "list:object=Order", or just the name without an object.
		StringBuffer sb = new StringBuffer(this.getName());
		if(this.objectName != null) sb.append(new StringBuilder(":object=").append(this.objectName).toString());
		return sb.toString();
	}
	
	private int allowLoginClient = -1;

	/**
	 * True when any item unit reports isAllowLoginClient; the field uses -1 for unknown. Because
	 * the guard is <= 0, a 0 result is recomputed on every call and only 1 is reused.
	 */
	public boolean isAllowLoginClient(){
		if(allowLoginClient <= 0){
			allowLoginClient = 0;
			Unit[] units = getItemUnits();
			if(units != null && units.length > 0){
				for(int i = 0; i < units.length; i++){
					if(units[i]!=null &&  units[i].isAllowLoginClient()){
						allowLoginClient = 1;
						break;
					}
				}
			}
		}
		if(allowLoginClient>0)return true;
		else return false;
	}
}
