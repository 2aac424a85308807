package net.milalin.object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

/**
 * The manager of BLOB (Binary Large OBject) in file system
 * 
 * 
 */
public class BlobManager {
    // download sub directory name <br/>
    // the download path = [BLOB page]/[download path]
    public static final String DOWNLOAD_PATH = "_download";
    // the name of download BLOB file record file <br/>
    // the download record file = [BLOB page]/[download path]/[record name]
    public static final String DOWNLOAD_RECORDNAME = "_download/_download.record";
    // upload sub directory name <br/>
    // the upload path = [BLOB page]/[upload path]
    public static final String UPLOAD_PATH = "_upload";
    // the name of upload BLOB file record file <br/>
    // the upload record file = [BLOB page]/[upload path]/[record name]
    public static final String UPLOAD_RECORDNAME = "_upload/_upload.record";
    // the max records to store
    public static final int MaxRecords = 50;

    // save the download/upload BLOB record
    String recordFile;

    // max records
    int maxRecords;

    // charset of string
    String charset;

    // the download record list
    Vector<BlobRecord> records;

    /**
     * The constructor of BLOB manager
     * 
     * @param recordFile
     *            the BLOB manager file name
     * @param maxRecords
     *            the maximum number of BLOB files
     * @param charset
     *            the charset of the record file
     */
    public BlobManager(String recordFile, int maxRecords, String charset) {
        this.recordFile = recordFile;
        if (maxRecords > 0) {
            this.maxRecords = maxRecords;
        } else {
            this.maxRecords = BlobManager.MaxRecords;
        }
        this.charset = charset;

        // initiate download record list
        reset();
    }

    /**
     * Initial BLOB file record list from record file
     */
    public void reset() {
        if (records != null) {
            records.clear();
        }

        records = new Vector<BlobRecord>();

        // get BLOB records information from record file
        FileInputStream fin = null;
        File file = new File(recordFile);
        if (file.exists()) {
            try {
                fin = new FileInputStream(recordFile);
            } catch (FileNotFoundException e) {
                StringBuilder error = new StringBuilder();
                error.append("FileNotFoundException when construct FileInputStream[file=");
                error.append(recordFile);
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(4, error.toString(), 1);
            }
        }

        if (fin != null) {
            // read record line from record file and append to
            String line;
            while ((line = FileUtility.ReadLine(fin, charset)) != null) {
                StringHash info = DataUtility.StringToInfo(line, ";");
                if (info == null) {
                    continue;
                }

                // get object name
                String objectName = info.get("objectname");
                // get object id
                long objectId = DataUtility.StringToLong(info.get("objectid"));
                // get file path information
                String fileName = info.get("filename");
                if (objectName == null || objectId == 0 || fileName == null) {
                    continue;
                }
                // construct download blob object
                BlobRecord blobRecord = new BlobRecord(objectName, objectId);
                // set file path
                blobRecord.setFilePath(fileName);
                // set charset
                blobRecord.setCharset(info.get("charset"));
                // set mime type
                blobRecord.setMimeType(info.get("mime"));
                // set file length
                blobRecord.setLength(DataUtility.StringToLong(info.get("filelength")));
                // set last modify time
                blobRecord.setModifyTime(DataUtility.StringToLong(info.get("modify")));
                // set last access time
                blobRecord.setAccessTime(DataUtility.StringToLong(info.get("access")));
                // set flag of full
                blobRecord.setFull(DataUtility.StringToBoolean(info.get("full")));

                // push blob record to record list
                addBlobRecord(blobRecord);
            }

            try {
                fin.close();
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when close FileInputStream[file=");
                error.append(recordFile);
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(4, error.toString(), 1);
            }
        }

    }

    /**
     * Close all BLOB movie object <br/>
     * 1. remove out of date objects <br/>
     * 2. save the information to record file <br/>
     */
    public void close() {
        if (records != null && records.size() > 0) {
            // remove out of date object
            while (records.size() > maxRecords) {
                BlobRecord old = findOldest();
                if (old == null) {
                    break;
                }
                old.close();
                // remove the file
                FileUtility.DeletePath(old.getFilePath());
                records.remove(old);
            }

            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(recordFile);
            } catch (FileNotFoundException e) {
                StringBuilder error = new StringBuilder();
                error.append("FileNotFoundException when construct FileOutputStream[file=");
                error.append(recordFile);
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(4, error.toString(), 1);
            }

            if (fout != null) {
                // write BLOB object information into the record file
                for (Enumeration<BlobRecord> e = records.elements(); e.hasMoreElements();) {
                    BlobRecord blobRecord = e.nextElement();
                    String line = blobRecord.toString();
                    try {
                        fout.write(DataUtility.StringToBytes(line, charset));
                        fout.flush();
                    } catch (IOException ex) {
                        StringBuilder error = new StringBuilder();
                        error.append("IOException when write bytes to FileOutputStream[file=");
                        error.append(recordFile);
                        error.append("] - ");
                        if (ex != null) {
                            error.append(ex.getMessage());
                        }
                        appendMessage(4, error.toString(), 1);
                    }
                    // close the opened channel
                    blobRecord.close();
                }

                try {
                    fout.close();
                } catch (IOException e) {
                    StringBuilder error = new StringBuilder();
                    error.append("IOException when close FileOutputStream[file=");
                    error.append(recordFile);
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    appendMessage(4, error.toString(), 1);
                }
            }

            // clear download list
            records.clear();
            records = null;
        }
    }

    /**
     * Get BLOB movie object download record
     * 
     * @param tobject
     *            the structure object
     * @param objectId
     *            the object id
     * @return BLOB movie object download record
     */
    public BlobRecord getBLOBRecord(TObject tobject, long objectId) {
        if (tobject == null || objectId == 0 || records == null || records.size() == 0) {
            return null;
        }

        for (Enumeration<BlobRecord> e = records.elements(); e.hasMoreElements();) {
            BlobRecord blobRecord = e.nextElement();

            if (tobject.getName().equals(blobRecord.getObjectName()) && objectId == blobRecord.getObjectId()) {
                blobRecord.setAccessTime(MilaLin.getInstance().currentTimeMillis());
                return blobRecord;
            }
        }

        return null;
    }

    /**
     * Remove BLOB movie object download record
     * 
     * @param tobject
     *            the structure object
     * @param objectId
     *            the object id
     */
    public void removeBLOBRecord(TObject tobject, long objectId) {
        if (tobject != null) {
            removeBLOBRecord(tobject.getName(), objectId);
        }
    }

    public void removeBLOBRecord(String objectName, long objectId) {
        if (objectName == null || objectId == 0 || records == null || records.size() == 0) {
            return;
        }

        for (Enumeration<BlobRecord> e = records.elements(); e.hasMoreElements();) {
            BlobRecord blobRecord = e.nextElement();
            if (blobRecord == null) {
                continue;
            }

            if (objectName.equals(blobRecord.getObjectName()) && objectId == blobRecord.getObjectId()) {
                blobRecord.close();
                records.remove(blobRecord);
                return;
            }
        }
    }

    /**
     * add Blob record to the stack and remove out of date record
     * 
     * @param blobRecord
     *            BLOB object
     */
    public void addBlobRecord(BlobRecord blobRecord) {
        if (records == null) {
            return;
        }

        // when the list is full, clear the out of date BLOB records
        if (records.size() >= maxRecords) {
            checkBlobRecords();
        }

        removeBLOBRecord(blobRecord.getObjectName(), blobRecord.getObjectId());

        // remove the max out of date BLOB record
        if (records.size() >= maxRecords) {
            BlobRecord oldest = findOldest();
            if (oldest != null) {
                oldest.close();
                records.remove(oldest);
            }
        }

        records.add(blobRecord);
    }

    /**
     * check all BLOB records and remove the out of date BLOB record
     */
    private void checkBlobRecords() {
        if (records == null || records.isEmpty()) {
            return;
        }

        MilaLin milalin = MilaLin.getInstance();
        if (milalin == null) {
            return;
        }

        // check the last access time whether
        // 24 hours (1000 * 60 * 60 * 24) ago
        long last = milalin.currentTimeMillis() - 86400000;

        for (int i = 0; i < records.size(); i++) {
            BlobRecord blobRecord = records.get(i);
            if (blobRecord == null) {
                continue;
            }

            // check file whether exist
            File file = blobRecord.getFile();
            // check the file and last access time
            if (file == null || !file.exists() || blobRecord.getAccessTime() < last) {
                blobRecord.close();
                records.remove(i);
                i--;
            }
        }
    }

    /**
     * Update the information of BLOB object
     * 
     * @param host
     *            the Host instance
     * @param blobRecord
     *            the information of file record
     */
    public boolean update(Host host, BlobRecord blobRecord) {
        boolean flag = false;
        if (host != null && blobRecord != null) {
            if (blobRecord.isUpdate()) {
                flag = blobRecord.update(host);
                if (flag) {
                    records.remove(blobRecord);
                    addBlobRecord(blobRecord);
                }
            }
        }
        return flag;
    }

    /**
     * Find the out of date BLOB of download directory list
     * 
     * @return the oldest movie information
     */
    public BlobRecord findOldest() {
        BlobRecord old = null;

        if (records == null || records.size() <= 0) {
            return old;
        }

        for (Enumeration<BlobRecord> e = records.elements(); e.hasMoreElements();) {
            BlobRecord blobRecord = e.nextElement();

            if (old == null) {
                old = blobRecord;
            } else {
                if (old.getAccessTime() > blobRecord.getAccessTime()) {
                    old = blobRecord;
                }
            }
        }
        return old;
    }

    /**
     * Get cash path
     * 
     * @return the cash directory path
     */
    public String getCashPath() {
        // get cash path
        File file = new File(recordFile);
        String path = file.getParent() + File.separator + "_cash";
        // create directory if path not exist
        File dir = new File(path);
        if (!dir.exists() && !dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir.getPath();
    }

    public Vector<BlobRecord> getRecords() {
        return records;
    }

    /**
     * Append message
     * 
     * @param typeFlag
     *            info, warning and error
     * @param message
     *            the message
     */
    private void appendMessage(int typeFlag, String message, int deep) {
        MilaLin milalin = MilaLin.getInstance();
        if (milalin != null) {
            milalin.appendMessage(typeFlag, message, deep + 1);
        }
    }
}
