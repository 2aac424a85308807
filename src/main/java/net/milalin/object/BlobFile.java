/*
 * Plain holder of a path, a length and a full flag.
 */
package net.milalin.object;

public class BlobFile {
    public String path;
    public long length;
    public boolean isFull;
}
