package net.milalin.object;

import java.io.File;
import java.io.InputStream;

/**
 * The blob of one record in an export or import: the record's object id and its BlobObject. The
 * getters read through to the BlobObject.
 */
public class BlobInfo {
	private long objectId;
	private BlobObject blobObject;

	public BlobInfo(long objectId, BlobObject blobObject) {
		this.objectId = objectId;
		this.blobObject = blobObject;
	}

	public long getObjectId() {
		return objectId;
	}

	public String getMimeType() {
		return blobObject.getMimeType();
	}

	public long getLength() {
		return blobObject.getLength();
	}

	public InputStream getInputStream() {
		return blobObject.getInputStream();
	}

	public File getFile() {
		return blobObject.getFile();
	}
}
