/*
 * Contract for exporters. One of the three `initial` overloads opens the target, then `write` is
 * called for each record, and `close` is called at the end. The setters supply host, template and
 * listener, and the message and locale methods route output through them.
 */
package net.milalin.object.transfer;

import java.io.File;
import java.io.OutputStream;

import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;

public interface Export {
	boolean initial(String outputfile, TObject tobject, String exportTempletId, String password);
	boolean initial(File output, TObject tobject, String exportTempletId, String password);
	/**
	 * Subclasses of `AbstractExport` implement this overload, and the String and File overloads
	 * end up here.
	 */
	boolean initial(OutputStream output, TObject tobject, String exportTempletId, String password);
	boolean write(TObject tobject, TransferInfo transferInfo, boolean formatted);
	void close();
	void setHost(Host host);
	Host getHost();
	String getLocaleString(String localeKey);
	String getLocaleObjectString(String objectName, String localeKey);
	void setExportTemplet(ExportTemplet exportTemplet);
	ExportTemplet getExportTemplet();
	void setListener(MessageListener listener);
	MessageListener getListener();
	void backgroundMessage(int info_level, String message, int indentLevel);
	void foregroundMessage(String message);
}
