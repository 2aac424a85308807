/*
 * ObjectResult subclass that only carries a package-visible Blob array through plain accessors.
 */
package net.milalin.remoting;

public class BlobObjectResult extends ObjectResult{
	Blob blobs[];

	public Blob[] getBlobs() {
		return blobs;
	}

	public void setBlobs(Blob[] blobs) {
		this.blobs = blobs;
	}

}
