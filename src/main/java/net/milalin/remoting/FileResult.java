package net.milalin.remoting;

/**
 * One slice of a downloaded file: the file's name and whole length, the offset of the slice and
 * its bytes.
 */
public class FileResult extends Result {
	private String fileName;
	private long length;
	private long skip;
	private byte[] bytes;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getLength() {
		return length;
	}

	public void setSkip(long skip) {
		this.skip = skip;
	}

	public long getSkip() {
		return skip;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
