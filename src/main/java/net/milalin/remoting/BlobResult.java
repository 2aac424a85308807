/*
 * Result subclass that adds its Blob entries to the parent's JSON under the "blob" key.
 */
package net.milalin.remoting;

import net.sf.json.JSONObject;

public class BlobResult extends Result{
	public static final String JSON_BLOB = "blob";
	private Blob[] blobs;

	public Blob[] getBlobs() {
		return blobs;
	}

	public void setBlobs(Blob[] blobs) {
		this.blobs = blobs;
	}

	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		if (json == null) return json;
		Blob blob[] = this.getBlobs();
		// A null or empty array returns the parent's JSON unchanged.
		if (blob == null || blob.length < 1) return json;
		for (int i=0; i<blob.length; i++){
			if (blob[i] == null) continue;
			JSONObject job = blob[i].toJSON(this.isLoginClient());
			if (job == null) continue;
			// With accumulate, the first blob is stored as a single object and a second one turns
			// the key into an array.
			json.accumulate(JSON_BLOB, job);
		}
		return json;
	}
}
