package net.milalin.object;

import java.io.File;
import java.io.InputStream;

/**
 * Interface of BLOB object
 * 
 */
public interface BlobObject {
    /**
     * Get mime type
     * 
     * @return mime type
     */
    public String getMimeType();

    public void setMimeType(String mimeType);

    /**
     * Set the length of file
     * 
     * @param length
     *            the length of the file
     */
    public void setLength(long length);

    public long getLength();

    /**
     * Set the modifiy time
     * 
     * @param time
     *            the modifiy time
     */
    public void setModifyTime(long time);

    /**
     * The modify time of file
     * 
     * @return the modify time of the file
     */
    public long getModifyTime();

    /**
     * Get the charset of the content
     * 
     * @return the charset of the content
     */
    public String getCharset();

    /**
     * get the input stream of the BLOB file
     * 
     * @return FileInputStream object
     */
    public InputStream getInputStream();

    /**
     * get the file of the BLOB
     * 
     * @return the file of the BLOB content
     */
    public File getFile();

    /**
     * Close the opened channel of the file
     */
    public void close();

}
