/*
 * Contract for objects that load state from a JSON object and export it as one.
 */
package net.milalin.object;

import net.sf.json.JSONObject;

public interface JSONAvailable
{
       public void setInfo(JSONObject info);

       public JSONObject toJSON(boolean sameAsStatus);
}
