/*
 * Holds the pieces of one object transfer: the object's name, its field values as a StringHash and
 * its BlobInfo, each stored by reference through plain setters and returned unchanged by the
 * getters.
 */
package net.milalin.object.transfer;

import net.milalin.object.BlobInfo;
import net.milalin.util.StringHash;

public class TransferInfo
{
    private String objectName;
    private StringHash info;
    private BlobInfo blobInfo;
    public void setObjectName(String objectName)
    {
        this.objectName = objectName;
    }
    public String getObjectName()
    {
        return objectName;
    }
    public void setInfo(StringHash info)
    {
        this.info = info;
    }
    public StringHash getInfo()
    {
        return info;
    }
    public void setBlobInfo(BlobInfo blobInfo)
    {
        this.blobInfo = blobInfo;
    }
    public BlobInfo getBlobInfo()
    {
        return blobInfo;
    }
}
