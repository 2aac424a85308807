/*
 * Result subclass that only stores a Blob array through a plain getter and setter.
 */
package net.milalin.remoting;

public class ByteArrayResult extends Result{
	Blob blobs[];

	public Blob[] getBlobs() {
		return blobs;
	}

	public void setBlobs(Blob[] blobs) {
		this.blobs = blobs;
	}

}
