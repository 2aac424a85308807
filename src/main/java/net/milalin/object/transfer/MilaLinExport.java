/*
 * Writes a data object's records into a ZIP archive: a header entry, then one encoded text entry
 * per record, optionally that record's binary blob, and then the records of attached objects found
 * by following attachment links. initial opens a ZipOutputStream on the caller's stream, picks the
 * charset and writes the header. write and its recursive helper export add entries to that same
 * stream, and close finishes it. The open stream and the charset are shared state, so initial must
 * succeed before write is called. Both the header and the record text pass through encode before
 * they are stored.
 */
package net.milalin.object.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.database.Condition;
import net.milalin.object.Attachment;
import net.milalin.object.BlobInfo;
import net.milalin.object.BlobObject;
import net.milalin.object.TObject;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class MilaLinExport extends AbstractExport {
    /**
     * Archive being written. It is set by initial, reset to null by close, and used by every
     * method that writes an entry.
     */
    private ZipOutputStream zout;
    /**
     * Charset taken from the host's locale manager and used to turn record text into bytes. write
     * refuses to run while it is null or empty, which is its state until initial sets it.
     */
    private String charset;

    /**
     * Protected, so only subclasses and classes in this package can create an instance.
     */
    protected MilaLinExport() {
    }

    /**
     * Starts a new archive on os and writes a header entry named after the object with the suffix
     * _header. The header holds objectName, charset and, when given, issue and password. These are
     * joined by DataUtility.InfoToString with ';' and then encoded. Returns true only when the
     * header entry was written. A missing charset, an empty encoded string or an IOException each
     * give false, and a null os or object gives false without touching the stream.
     */
    @Override
    public boolean initial(OutputStream os, TObject object, String issue,
            String password) {
        if (os != null && object != null) {
            StringHash info;
            boolean success;
            String str;
            byte[] bytes;
            StringBuilder sqlBuilder;

            // The earlier archive is finished through close before zout is replaced by a new
            // stream.
            if (zout != null) {
                close();
            }

            zout = new ZipOutputStream(os);
            success = false;

            /* construct header string*/
            info = new StringHash();
            info.put("objectName", object.getName());

            /* set charset  */
            charset = getHost().getLocaleManager().getCharacterEncoding();
            // write needs the same charset, so the export cannot go on without it.
            if (charset == null || charset.isEmpty()) {
                foregroundMessage(getLocaleString("message.export.error.charsetIsNull"));

                return false;
            }

            info.put("charset", charset);
            if (issue != null && !issue.isEmpty()) {
                info.put("issue", issue);
            }
            // The password is stored already transformed by the host's enCode, and the whole
            // header string is then encoded again below.
            if (password != null && !password.isEmpty()) {
                password = getHost().getMilaLin().enCode(password);
                info.put("password", password);
            }

            str = DataUtility.InfoToString(info, ";");
            str = encode(str);
            if (str != null && !str.isEmpty()) {
                // The header bytes are always UTF-8, while the info entries use charset; the
                // header itself names that charset.
                bytes = DataUtility.StringToBytes(str, "UTF-8");
                ZipEntry header = new ZipEntry(object.getName() + "_header");

                try {
                    zout.putNextEntry(header);
                    zout.write(bytes);
                    zout.closeEntry();
                    success = true;
                } catch (IOException ioe) {
                    foregroundMessage(getLocaleString("message.export.error.initial"));

                    sqlBuilder = new StringBuilder();
                    sqlBuilder.append("IOException when write entry to ZipOutputStream! - ");
                    if (ioe != null) {
                        sqlBuilder.append(ioe.getMessage());
                    }
                    backgroundMessage(4, sqlBuilder.toString(), 1);
                }
            }

            return success;
        }

        return false;
    }

    /**
     * Writes one record described by transferInfo, then every record of attached objects that
     * points to it. The info entry comes first. The blob follows only when attachLocalFile is set
     * and transferInfo carries one. Attachments are followed only when both earlier steps
     * succeeded. Each attachment names an object and a column, and export is asked for all rows of
     * that object whose column equals this record's id.
     */
    @Override
    public boolean write(TObject object, TransferInfo transferInfo,
            boolean attachLocalFile) {
        boolean success;
        StringHash info;
        String column;
        BlobInfo blobInfo;
        Condition condt;
        TObject attObject;
        Attachment[] attachments;
        long id;

        if (object != null && transferInfo != null) {
            // writeInfo turns text into bytes with charset, so a call made before a successful
            // initial stops here.
            if (charset == null || charset.isEmpty()) {
                foregroundMessage(getLocaleString("message.export.error.charsetIsNull"));

                return false;
            }

            // Starts true, so a transferInfo with neither info nor blob still counts as written.
            success = true;
            info = transferInfo.getInfo();

            if (info != null) {
                success = writeInfo(object, info);
            }

            if (success && attachLocalFile) {
                blobInfo = transferInfo.getBlobInfo();

                if (blobInfo != null) {
                    success = writeBlob(object, blobInfo);
                }
            }

            if (success) {
                attachments = object.getAttachments();
                if (info != null && attachments != null && attachments.length > 0) {
                    // The id comes from the column named by the object's identity: an info whose
                    // identity column holds "42" gives 42, which becomes the filter value for each
                    // attachment. Without info, no attachments are followed.
                    id = DataUtility.StringToLong(info.get(object.getIdentity()));
                    for (int i = 0; i < attachments.length; i++) {
                        if (attachments[i] != null) {
                            attObject = getHost().getObject(attachments[i].getObjectName());
                            if (attObject != null) {
                                column = attachments[i].getColumn();
                                if (column != null && !column.isEmpty()) {
                                    condt = new Condition();
                                    condt.add(column, id);
                                    // With &=, the remaining attachments are still exported after
                                    // a failure, but the result becomes false.
                                    success &= export(attObject, condt, attachLocalFile);
                                }
                            }
                        }
                    }
                }
            }

            return success;
        }

        return false;
    }

    /**
     * Exports every row of object that matches condition, reading rows from the host's search in
     * pages of 20. For each row it writes the info, writes the blob when attachLocalFile is set
     * and the host returns one, and then recurses into the rows of that object's own attachments.
     * Returns false when any step reported failure.
     */
    private boolean export(TObject object, Condition condition,
            boolean attachLocalFile) {
        boolean success;
        Object[] infos;
        StringHash info;
        long id;
        String column;
        BlobInfo blobInfo;
        Condition condt;
        BlobObject blobObject;
        TObject attObject;
        Attachment[] attachments;
        int skip;
        int length;

        if (object != null && condition != null) {
            success = true;
            skip = 0;
            // The page size is set once, and skip advances on each pass. With 45 matching rows the
            // loop reads 20, 20 and 5 rows at skip 0, 20 and 40, and stops because 5 is less than
            // 20.
            condition.setCount(20);

            do {
                condition.setSkip(skip);
                infos = getHost().search(object, condition);

                if (infos != null && infos.length > 0) {
                    length = infos.length;

                    for (int i = 0; i < length; i++) {
                        if (infos[i] != null) {
                            // Search results are cast to StringHash, so search must return rows of
                            // that type.
                            info = (StringHash) infos[i];
                            id = DataUtility.StringToLong(info.get(object.getIdentity()));
                            success &= writeInfo(object, info);

                            if (attachLocalFile) {
                                blobObject = getHost().getBlobObject(object, id, info);

                                if (blobObject != null) {
                                    blobInfo = new BlobInfo(id, blobObject);
                                    success &= writeBlob(object, blobInfo);
                                }
                            }

                            // success is cumulative. Once any row in this call has failed, later
                            // rows still get their info and blob written, but their attachments
                            // are no longer followed.
                            if (success) {
                                attachments = object.getAttachments();
                                if (attachments != null && attachments.length > 0) {
                                    for (int j = 0; j < attachments.length; j++) {
                                        if (attachments[j] != null) {
                                            attObject = getHost().getObject(attachments[j].getObjectName());
                                            if (attObject != null) {
                                                column = attachments[j].getColumn();
                                                if (column != null && !column.isEmpty()) {
                                                    condt = new Condition();
                                                    condt.add(column, id);
                                                    success &= export(attObject, condt, attachLocalFile);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Skip moves by the number of rows actually returned. The loop ends on the
                    // first page shorter than 20 rows, or on an empty or null result. With exactly
                    // 40 rows, a third search at skip 40 returns nothing and ends it.
                    skip += length;
                }
            } while (infos != null && infos.length == condition.getCount());

            return success;
        }

        return false;
    }

    /**
     * Stores one record as an entry named from the object name, the id and _info; for example, id
     * 42 of object orders becomes orders_42_info. The record's key/value pairs are joined with
     * ';', encoded, and turned into bytes with charset. Returns false only when encoding yields
     * null or empty text. IOExceptions from the stream are reported through foregroundMessage and
     * backgroundMessage.
     */
    private boolean writeInfo(TObject object, StringHash info) {
        String str;
        byte[] bytes;
        StringBuilder sqlBuilder;
        long id;

        // StringToLong turns the identity column's text into the id used in the entry name.
        id = DataUtility.StringToLong(info.get(object.getIdentity()));
        sqlBuilder = new StringBuilder();
        sqlBuilder.append(object.getName()).append("_").append(id).append("_info");

        ZipEntry zipEntry = new ZipEntry(sqlBuilder.toString());

        try {
            zout.putNextEntry(zipEntry);
        } catch (IOException ioe) {
            sqlBuilder = new StringBuilder();
            sqlBuilder.append(getLocaleString("message.export.error.info"));
            sqlBuilder.append("[").append(info.toString()).append("]");
            foregroundMessage(sqlBuilder.toString());

            sqlBuilder = new StringBuilder();
            sqlBuilder.append("IOException when put entry to ZipOutputStream - ");
            if (ioe != null) {
                sqlBuilder.append(ioe.getMessage());
            }
            backgroundMessage(4, sqlBuilder.toString(), 1);
        }

        str = DataUtility.InfoToString(info, ";");
        str = encode(str);

        if (str != null && !str.isEmpty()) {
            bytes = DataUtility.StringToBytes(str, charset);

            try {
                zout.write(bytes);
            } catch (IOException ioe) {
                sqlBuilder = new StringBuilder();
                sqlBuilder.append(getLocaleString("message.export.error.info"));
                sqlBuilder.append("[").append(info.toString()).append("]");
                foregroundMessage(sqlBuilder.toString());

                sqlBuilder = new StringBuilder();
                sqlBuilder.append("IOException when write bytes to ZipOutputStream! - ");
                if (ioe != null) {
                    sqlBuilder.append(ioe.getMessage());
                }
                backgroundMessage(4, sqlBuilder.toString(), 1);
            }

            try {
                zout.closeEntry();
            } catch (IOException ioe) {
                sqlBuilder = new StringBuilder();
                sqlBuilder.append(getLocaleString("message.export.error.info"));
                sqlBuilder.append("[").append(info.toString()).append("]");
                foregroundMessage(sqlBuilder.toString());

                sqlBuilder = new StringBuilder();
                sqlBuilder.append("IOException when close zip entry! - ");
                if (ioe != null) {
                    sqlBuilder.append(ioe.getMessage());
                }
                backgroundMessage(4, sqlBuilder.toString(), 1);
            }
        } else {
            foregroundMessage(getLocaleString("message.export.error.ecnode"));

            return false;
        }

        return true;
    }

    /**
     * Stores a record's binary data as an entry named from the object name, the blob's object id
     * and _blob. The entry is opened and closed even when the blob's length is 0 or it has no
     * input stream, so such a record gets an empty entry.
     */
    private boolean writeBlob(TObject object, BlobInfo blobInfo) {
        StringBuilder sqlBuilder;
        int b;
        ZipEntry zipEntry;
        InputStream inputStream;

        sqlBuilder = new StringBuilder();
        sqlBuilder.append(object.getName()).append("_").append(blobInfo.getObjectId()).append("_blob");
        String name = sqlBuilder.toString();
        zipEntry = new ZipEntry(name);

        try {
            zout.putNextEntry(zipEntry);
        } catch (IOException ioe) {
            sqlBuilder = new StringBuilder();
            sqlBuilder.append(getLocaleString("message.export.error.blob"));
            sqlBuilder.append("[").append(blobInfo.getObjectId()).append("]");
            foregroundMessage(sqlBuilder.toString());

            sqlBuilder = new StringBuilder();
            sqlBuilder.append("IOException when put next entry in zip file![name=");
            sqlBuilder.append(name).append("] - ");
            if (ioe != null) {
                sqlBuilder.append(ioe.getMessage());
            }
            backgroundMessage(4, sqlBuilder.toString(), 1);
        }

        // The length only decides whether to read at all. Bytes are then copied one at a time
        // until read returns -1 at the end of the stream.
        if (blobInfo.getLength() > 0) {
            inputStream = blobInfo.getInputStream();
            if (inputStream != null) {
                try {
                    while ((b = inputStream.read()) != -1) {
                        zout.write(b);
                    }
                } catch (IOException ioe) {
                    sqlBuilder = new StringBuilder();
                    sqlBuilder.append(getLocaleString("message.export.error.blob"));
                    sqlBuilder.append("[").append(blobInfo.getObjectId()).append("]");
                    foregroundMessage(sqlBuilder.toString());

                    sqlBuilder = new StringBuilder();
                    sqlBuilder.append("IOException when write bytes to ZipOutputStream![name=");
                    sqlBuilder.append(name).append("] - ");
                    if (ioe != null) {
                        sqlBuilder.append(ioe.getMessage());
                    }
                    backgroundMessage(4, sqlBuilder.toString(), 1);
                }
            }
        }

        try {
            zout.closeEntry();
        } catch (IOException ioe) {
            sqlBuilder = new StringBuilder();
            sqlBuilder.append(getLocaleString("message.export.error.blob"));
            sqlBuilder.append("[").append(blobInfo.getObjectId()).append("]");
            foregroundMessage(sqlBuilder.toString());

            sqlBuilder = new StringBuilder();
            sqlBuilder.append("IOException when close zout entry![name=");
            sqlBuilder.append(name).append("] - ");
            if (ioe != null) {
                sqlBuilder.append(ioe.getMessage());
            }
            backgroundMessage(4, sqlBuilder.toString(), 1);
        }

        return true;
    }

    /**
     * Finishes the archive and sets zout to null. A later initial then starts fresh, and a second
     * close does nothing.
     */
    @Override
    public void close() {
        if (zout != null) {
            try {
                zout.close();
            } catch (IOException ioe) {
                foregroundMessage(getLocaleString("message.export.error.close"));

                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("IOException when close ZipOutputStream! - ");
                if (ioe != null) {
                    sqlBuilder.append(ioe.getMessage());
                }
                backgroundMessage(4, sqlBuilder.toString(), 1);
            }
            zout = null;
        }
    }

    /**
     * Encrypts text with AES through AlgorithmFactory.Encode. Null or empty input returns null,
     * which writeInfo reports as an encoding error and initial treats as no header written.
     */
    private String encode(String msg) {
        if (msg != null && !msg.isEmpty()) {
            try {
                msg = AlgorithmFactory.Encode("AES", "REPLACE_WITH_KEY", msg);
            } catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException
                    | NoSuchPaddingException | NoSuchAlgorithmException e) {
                StringBuilder sqlBuilder = new StringBuilder();
                // the message itself is not logged, it may carry the encoded password
                sqlBuilder.append("Exception when encoding message using AES! - ");
                if (e != null) {
                    sqlBuilder.append(e.getMessage());
                }
                backgroundMessage(4, sqlBuilder.toString(), 1);
            }

            return msg;
        }

        return null;
    }

}
