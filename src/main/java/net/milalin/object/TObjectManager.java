/*
 * Builds every configured object once into origObjects and serves lookups from a lazily made copy
 * of that table. Hashtable.clone is shallow, so both tables share the same TObject instances.
 * setMilaLinProperties rebuilds origObjects and drops the copy so that the next getObjects call
 * clones the fresh one.
 */
package net.milalin.object;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.milalin.database.DatabaseManager;
import net.milalin.system.MilaLinProperties;

public class TObjectManager {
  MilaLinProperties milaLinProperties;
  DatabaseManager databaseManager;
  Hashtable<String,TObject> origObjects;
  Hashtable<String,TObject> objects;

	public TObjectManager(MilaLinProperties milaLinProperties, DatabaseManager databaseManager) {
    this.milaLinProperties = milaLinProperties;
    this.databaseManager = databaseManager;
	  origObjects = loadObjects(milaLinProperties,databaseManager);
  }

  /**
   * Falls back to ever shorter dotted prefixes: "a.b.c" tries "a.b" and then "a". The loop stops
   * when no dot remains or the only dot is at index 0, returning null.
   */
  public TObject getObject(String name) {
    TObject tobject = null;
    if ((name != null)&&(getObjects()!=null)) {
      String newname=name;
      tobject=(TObject)getObjects().get(newname);
      while (tobject == null) {
        int loc=newname.lastIndexOf(".");
        if (loc <= 0) {
          break;
        }
        newname = newname.substring(0,loc);
        tobject=(TObject)getObjects().get(newname);
      }
    }
    return tobject;
  }

  /**
   * The copy is made on first use and reused afterwards until setMilaLinProperties clears it.
   */
  public Hashtable<String,TObject> getObjects() {
    if ((objects==null)&&(origObjects!=null)) {
      objects = (Hashtable<String,TObject>)origObjects.clone();
    }
    return objects;
  }

  /**
   * Reads origObjects rather than the copy and keeps objects whose owner identity is set. Returns
   * null when there are none.
   */
  public Vector<TObject> getOwnerObjects() {
    Vector<TObject> objects=null;
    if (origObjects!=null) {
      Enumeration<TObject> e=origObjects.elements();
      while (e.hasMoreElements()) {
        TObject tobject=(TObject)e.nextElement();
        if (tobject != null) {
          String owner=tobject.getOwnerIdentity();
          if (owner!=null) {
            if (objects==null) objects=new Vector<TObject>();
            objects.add(tobject);
          }
        }
      }
    }
    return objects;
  }

  public MilaLinProperties getMilaLinProperties() {
    return milaLinProperties;
  }

  /**
   * Clearing objects forces getObjects to clone the newly loaded table on its next call.
   */
  public void setMilaLinProperties(MilaLinProperties milaLinProperties, DatabaseManager databaseManager) {
    this.milaLinProperties = milaLinProperties;
    this.databaseManager = databaseManager;
    origObjects = loadObjects(milaLinProperties,databaseManager);
    objects = null;
  }

  public Hashtable<String,TObject> getOrigObjects() {
	  return origObjects;
  }

  public void setOrigObjects(Hashtable<String,TObject> origObjects) {
	  this.origObjects = origObjects;
  }

  /**
   * Builds one TObject for each name listed under "milalin.object", keyed by that name. A repeated
   * name keeps the last one built.
   */
  public Hashtable<String,TObject> loadObjects(MilaLinProperties milaLinProperties, DatabaseManager databaseManager) {
    Hashtable<String,TObject> objects=new Hashtable<String,TObject>();
    Vector<String> v=milaLinProperties.getProperties("milalin.object");
    if (v!=null) {
      for (Enumeration<String> e=v.elements();e.hasMoreElements();) {
        String name=e.nextElement();
        TObject tobject=new TObject(name, milaLinProperties, databaseManager);
        if (tobject!=null) objects.put(name,tobject);
      }
    }
    return objects;
  }

  public DatabaseManager getDatabaseManager() {
	  return databaseManager;
  }
}
