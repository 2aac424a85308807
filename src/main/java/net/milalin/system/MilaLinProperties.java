/*
 * An abstract base for a hierarchical configuration store whose keys are dot paths and whose
 * values live behind DOM Nodes. Subclasses supply lookup, enumeration, existence checks and
 * writes. This class adds the key prefix constants, a validity flag, PropertyNode wrapping and two
 * fallback lookups. getUpMatch climbs the key one segment at a time until some level returns a
 * value. getObjectDefinedPath climbs an object type name under "milalin.object" until isExists
 * accepts the key, and ends on a "default" entry.
 */
package net.milalin.system;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Keys are dot-separated paths, for example "milalin.cache". Child keys can fall back to their
 * parents through getUpMatch and getObjectDefinedPath.
 */
public abstract class MilaLinProperties {
    public static final String SEP = ".";
    public static final char SEPCH = '.';

    public static final String PREFIX_MILALIN = "milalin";
    public static final String PREFIX_SYSTEM = "milalin.system";
    public static final String PREFIX_HOST = "milalin.host";
    public static final String PREFIX_ALGORITHM = "milalin.algorithm";
    public static final String PREFIX_CACHE = "milalin.cache";
    public static final String PREFIX_DEFAULTOBJECTS = "milalin.defaultObjects";
    public static final String PREFIX_PROGRAM = "milalin.program";
    public static final String PREFIX_OBJECT = "milalin.object";
    public static final String PREFIX_LOGIN = "milalin.system.login";
    public static final String PREFIX_LOCALE = "milalin.locale";
    public static final String PREFIX_DISPLAY = "milalin.locale.display";
    public static final String PREFIX_PATH = "milalin.path";
    public static final String PREFIX_CASH = "milalin.path.cash";
    public static final String PREFIX_SERVLET = "milalin.servlet";
    public static final String PREFIX_HTTP = "milalin.http";
    public static final String PREFIX_WAP = "milalin.wap";
    public static final String PREFIX_DATABASE = "milalin.database";
    public static final String PREFIX_SERVICE = "milalin.service";
    public static final String PREFIX_INITIAL = "milalin.system.login.initial";

    public static final char   PATH_SEPCHAR = '.';
    public static final String PATH_SEP = ".";
    public static final String VFLAG = "%";

    /**
     * Package-private flag written by setValid and read by isValid; nothing else in this class
     * uses it.
     */
    boolean valid;

    public MilaLinProperties() {
    }


    public abstract void reset();

    public abstract void close();

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public abstract boolean isExists(String key);

    /**
     * On a miss, retries with the last segment removed. For example, "milalin.cache.size" tries
     * "milalin.cache", then "milalin". A literal "null" at a child stops the walk and comes back
     * as null, which hides any parent value.
     */
    public String getUpMatch(String key,String attribute){
        // The same attribute is asked for at every level, so the fallback looks for that attribute
        // on each parent key.
        String value = get(key,attribute);
        if (value==null){
            // The loc>0 test ends the climb at a key with no separator, so a single-segment key
            // such as "milalin" gets exactly one lookup.
            int loc = key.lastIndexOf(SEP);
            if (loc>0){
                String upkey = key.substring(0,loc);
                value = getUpMatch(upkey,attribute);
            }
        }
        if (value!=null && value.equals("null")) value = null;
        return value;
    }

    public String get(String key){
        return get(key,null);
    }

    public abstract String get(String key,String attribute);

    public abstract Vector<String> getProperties(String key);

    public abstract String getProperty(String key, String attribute);

    /**
     * Returns null when getNode finds nothing. The key is stored with the node so that lookups
     * relative to it can build full key paths.
     */
    public PropertyNode getPropertyNode(String key){
        PropertyNode pnode = null;
        Node node = getNode(key);
        if (node!=null) {
            pnode = new PropertyNode(node,key);
        }
        return pnode;
    }


    public PropertyNode getPropertyNode(PropertyNode pnode,String xmlpath){
        PropertyNode newnode = null;
        if (pnode!=null){
            Node node = getNode(pnode.getNode(),xmlpath);
            if (node!=null) {
                // The child's key path is the parent's path, then ".", then xmlpath. For example,
                // "milalin.cache" with xmlpath "size" gives "milalin.cache.size".
                newnode = new PropertyNode(node,pnode.getKeypath() + SEP + xmlpath);
            }
        }
        return newnode;
    }

    public abstract String get(PropertyNode pnode, String key, String attribute);

    public abstract Vector<String> getProperties(PropertyNode pnode);

    public abstract Vector<Node> getPropertyNodes(PropertyNode pnode, String key);

    public abstract Node getNode(String key);

    public abstract Node getNode(Node node, String xmlpath);

    /**
     * Convenience overload that records the operator id as 0.
     */
    public void set(String key,String attribute,String value){
        set( 0,key,attribute,value);
    }
    public abstract void set(long operatUserId, String key,String attribute,String value);

    public abstract PropertyNode getObjectNode(String type);

    public abstract Vector<String> getProperties(PropertyNode pnode,String key);

    public abstract String getAttribute(PropertyNode pnode,String attribute);


    // 获得CDO定义的路径
    public String getObjectDefinedPath(String type,String key){
        // A null type gives null, and the type is trimmed at its ends only. For example, type
        // "a.b" with key "list" tries "milalin.object.a.b.list", then "milalin.object.a.list".
        // When neither exists it returns "milalin.object.default.list".
        if (type==null) return null;
        String mytype = type.trim();
        String mainkey = MilaLinProperties.PREFIX_OBJECT + "."; // = milalin.object;
        String fullkey;

        if (key==null){
            fullkey = mainkey + mytype;
        }else {
            fullkey = mainkey + mytype + "." + key;
        }

        // The loop ends either on a key that exists or at the break for "default". The default key
        // is returned without checking whether it exists.
        while (!this.isExists(fullkey)){
            int loc;
            loc = mytype.lastIndexOf(".");
            if (loc>0){
                mytype = mytype.substring(0,loc);
                if (key==null){
                    fullkey = mainkey + mytype;
                }else {
                    fullkey = mainkey + mytype + "." + key;
                }
            }else {
                if (key==null){
                    fullkey = mainkey + "default";
                }else{
                    fullkey = mainkey + "default" + "." + key;
                }
                break;
            }
        }
        return fullkey;
    }

    public abstract Vector<String> getObjectProperties(String type,String key);

    public abstract String getObjectAttribute(String type,String attribute);

    public abstract String getObjectProperty(String type,String key,String attribute);
}
