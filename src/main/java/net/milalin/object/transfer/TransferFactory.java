package net.milalin.object.transfer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.util.StringHash;

/**
 * Builds exports and runs imports by transfer type and template name.<br>
 * Templates are files under &lt;milalin.path.root&gt;/program/export/&lt;type&gt; and
 * &lt;milalin.path.root&gt;/program/import/&lt;type&gt;; a template's name is its file name.<br>
 * A template names the class that does the work ("ExportClass:" of an ExportTemplet, "class" of an
 * ImportTemplet). Without a template the type decides: "milalin" exports through MilaLinExport and
 * imports through MilaLinImport, which reads what MilaLinExport writes.
 */
public class TransferFactory {
	public static final String TYPE_MILALIN = "milalin";

	private static final String DIR_EXPORT = "export";
	private static final String DIR_IMPORT = "import";

	private TransferFactory() {
	}

	/**
	 * Returns the export for the type, with host, listener and template set, or null when the type
	 * has no export or the named template can't be read.
	 */
	public static Export GetExport(Host host, String type, String templetName, MessageListener listener) {
		if (host == null || type == null || type.isEmpty())
			return null;

		ExportTemplet templet = null;
		if (templetName != null && !templetName.isEmpty()) {
			File dir = GetTempletDir(host, DIR_EXPORT, type);
			if (dir != null)
				templet = ExportTemplet.GetExportTemplate(host, new File(dir, templetName), listener);
			if (templet == null)
				return null;
		}

		Export export = null;
		if (templet != null) {
			Object obj = NewInstance(host, templet.getExportClass());
			if (obj instanceof Export)
				export = (Export) obj;
		} else if (TYPE_MILALIN.equals(type)) {
			export = new MilaLinExport();
		}
		if (export == null)
			return null;

		export.setHost(host);
		export.setListener(listener);
		export.setExportTemplet(templet);
		return export;
	}

	public static String[] GetExportTempletNames(Host host, String type) {
		return GetTempletNames(GetTempletDir(host, DIR_EXPORT, type));
	}

	public static String[] GetImportTempletNames(Host host, String type) {
		return GetTempletNames(GetTempletDir(host, DIR_IMPORT, type));
	}

	/**
	 * Imports every record of the file into tobject through the named ImportEngine class.
	 * 
	 * @return TransferCount the engine's successes and failures, or null when the reader or the
	 *         engine can't be set up or the file can't be read
	 */
	public static TransferCount Inport(Host host, String type, String engineClassName, String templetName, TObject tobject,
			File file, String password, boolean overwrite, StringHash parameters, MessageListener listener) {
		if (host == null || tobject == null || file == null)
			return null;

		Inport inport = GetInport(host, type, templetName, tobject, listener);
		if (inport == null)
			return null;
		ImportEngine engine = GetImportEngine(host, engineClassName, tobject, listener);
		if (engine == null)
			return null;

		if (!inport.initial(file, password)) {
			inport.close();
			return null;
		}
		return Inport(inport, engine, overwrite, parameters);
	}

	/**
	 * The stream form of Inport; its owner closes the stream, which the reader may have closed already
	 * (MilaLinImport closes the zip stream over it).
	 */
	public static TransferCount Inport(Host host, String type, String engineClassName, String templetName, TObject tobject,
			InputStream inputStream, String password, boolean overwrite, StringHash parameters, MessageListener listener) {
		if (host == null || tobject == null || inputStream == null)
			return null;

		Inport inport = GetInport(host, type, templetName, tobject, listener);
		if (inport == null)
			return null;
		ImportEngine engine = GetImportEngine(host, engineClassName, tobject, listener);
		if (engine == null)
			return null;

		if (!inport.initial(inputStream, password)) {
			inport.close();
			return null;
		}
		return Inport(inport, engine, overwrite, parameters);
	}

	/**
	 * Hands each record of the initialized reader to the engine and counts the engine's answer.
	 */
	private static TransferCount Inport(Inport inport, ImportEngine engine, boolean overwrite, StringHash parameters) {
		TransferCount count = new TransferCount();
		while (inport.next()) {
			TransferInfo transferInfo = inport.getTransferInfo();
			// A reader gives null where there is no record (ExcelImport: a missing row); that is
			// not counted.
			if (transferInfo == null)
				continue;
			if (engine.inport(transferInfo, overwrite, parameters))
				count.plusSuccessCount();
			else
				count.plusFailureCount();
		}
		inport.close();
		return count;
	}

	/**
	 * The reader is the "class" of the import template, which must be for tobject; without a
	 * template, MilaLinImport for type "milalin".
	 */
	private static Inport GetInport(Host host, String type, String templetName, TObject tobject, MessageListener listener) {
		ImportTemplet templet = null;
		if (templetName != null && !templetName.isEmpty()) {
			File dir = GetTempletDir(host, DIR_IMPORT, type);
			if (dir != null)
				templet = ImportTemplet.GetImportTemplet(host, new File(dir, templetName), listener);
			if (templet == null)
				return null;
			if (!TObject.match(tobject.getName(), templet.getObjectName())) {
				ForegroundMessage(host, listener, host.getLocaleString("message.import.error.templetIsNotMatch"));
				return null;
			}
		}

		Inport inport = null;
		if (templet != null) {
			Object obj = NewInstance(host, templet.getImportClass());
			if (obj instanceof Inport)
				inport = (Inport) obj;
		} else if (TYPE_MILALIN.equals(type)) {
			inport = new MilaLinImport();
		}
		if (inport == null) {
			ForegroundMessage(host, listener, host.getLocaleObjectString(tobject.getName(), "message.import.error.importNotFound"));
			return null;
		}

		inport.setHost(host);
		inport.setListener(listener);
		inport.setObject(tobject);
		inport.setImportTemplet(templet);
		return inport;
	}

	/**
	 * The engine gets tobject before initial, because its _initial reads the object.
	 */
	private static ImportEngine GetImportEngine(Host host, String engineClassName, TObject tobject, MessageListener listener) {
		Object obj = NewInstance(host, engineClassName);
		if (!(obj instanceof ImportEngine))
			return null;

		ImportEngine engine = (ImportEngine) obj;
		engine.setObject(tobject);
		if (!engine.initial(host, listener))
			return null;
		return engine;
	}

	/**
	 * Loads the class through MilaLin and calls its no-argument constructor from here, so classes
	 * of this package may keep that constructor protected (MilaLinExport).
	 */
	private static Object NewInstance(Host host, String className) {
		if (className == null || className.isEmpty())
			return null;

		MilaLin milalin = host.getMilaLin();
		Class<?> clazz = milalin == null ? null : milalin.loadClass(className);
		if (clazz == null)
			return null;

		Object obj = null;
		try {
			obj = clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | NoClassDefFoundError e) {
			StringBuilder error = new StringBuilder();
			error.append("Exception when make instance![class=");
			error.append(className).append("] - ");
			if (e != null)
				error.append(e.toString());
			host.backgroundMessage(4, error.toString(), 1);
		}
		return obj;
	}

	/**
	 * &lt;milalin.path.root&gt;/program/&lt;kind&gt;/&lt;type&gt;, or null without a root path or
	 * type.
	 */
	private static File GetTempletDir(Host host, String kind, String type) {
		if (host == null || type == null || type.isEmpty())
			return null;

		String root = host.getMilaLinProperties().get("milalin.path.root", "path");
		if (root == null)
			return null;

		File dir = new File(root + File.separator + "program");
		dir = new File(dir, kind);
		return new File(dir, type);
	}

	/**
	 * The names of the files in dir, or null when dir is not a directory.
	 */
	private static String[] GetTempletNames(File dir) {
		if (dir == null || !dir.isDirectory())
			return null;

		File[] files = dir.listFiles();
		if (files == null)
			return null;

		ArrayList<String> names = new ArrayList<String>();
		for (File file : files) {
			if (file.isFile())
				names.add(file.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	private static void ForegroundMessage(Host host, MessageListener listener, String message) {
		if (listener != null)
			listener.appendln(message);
		else
			host.foregroundMessage(message);
	}
}
