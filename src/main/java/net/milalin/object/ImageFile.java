package net.milalin.object;

/**
 * A resized image of a blob, cached as a file: its name, size in pixels, file length, modify
 * time, local path and URL.
 */
public class ImageFile {
	private String name;
	private int width;
	private int height;
	private long length;
	private long modifyTime;
	private String path;
	private String url;

	public ImageFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getLength() {
		return length;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
