/*
 * Result that also carries object names, TObject versions and resource versions as plain arrays;
 * the setters keep the caller's array references, so later changes by the caller show through the
 * getters.
 */
package net.milalin.remoting;

/**
 *       服务器端返回的信息处理类
 */
public class VersionsResult extends Result {
	private String[] objectNames;	
	private String[] tobjectVersions;
	private String[] resourceVersions;
	
	public void setObjectNames(String[] objectNames) {
		this.objectNames = objectNames;
	}
	
	public String[] getObjectNames() {
		return objectNames;
	}
	
	public void setTObjectVersions(String[] versions) {
		tobjectVersions = versions;
	}
	
	public String[] getTObjectVersions() {
		return tobjectVersions;
	}
	
	public void setResourceVersions(String[] versions) {
		resourceVersions = versions;
	}
	
	public String[] getResourceVersions() {
		return resourceVersions;
	}
}
