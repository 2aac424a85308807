/*
 * Encrypts stored field values in place, for a supervisor logged in through the client named
 * "MilaLin". The public encryption method checks the host, parameters, client and user. It then
 * loads, for each object name, a matching XML file from the transfer/encryption folder under the
 * working directory. The file-level helper turns that XML into a field-to-algorithm map and pages
 * through the object's records. The record-level helper encodes each listed field and writes the
 * row back through the host's SQLExecuter, and the success and failure counts are appended to the
 * shared Result.
 */
package net.milalin.remoting;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.database.Condition;
import net.milalin.database.SQLExecuter;
import net.milalin.object.TObject;
import net.milalin.object.ValueStructure;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpgradeRemoting extends Remoting {
	
	/**
	 * Encrypts every record of each object named in the ";"-separated "objects" parameter. Codes:
	 * 418 no host, 419 missing parameters or not a supervisor, 400 client is not "MilaLin", 417
	 * missing directory, unknown object or missing file, 0 otherwise. Record-level failures show
	 * only in the appended counts and do not change the code.
	 */
	public Result encryption(String tokenCode, String clientIp, StringHash parameters) {
		Result result = new Result();
		Host host = getHost(tokenCode,clientIp,result);
		if (host == null) {
			result.setCode(418);
			result.append("418");
			result.appendln(" - Host is null!");
			return result;
		}
		
		host.getForegroundMessage(true);
		
		if (parameters == null) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
			return result;
		}
	
		// The "objects" value is split on ";" so several objects can be handled in one call, e.g.
		// "A;B" gives two names.
		String tempStr = parameters.get("objects");
		String[] names = DataUtility.StringToArray(tempStr, ";");

		if (names==null||names.length<=0) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.servlet.error.objectName"));
			return result;
		}

		// The client identity is checked before the user's supervisor flag; each check writes its
		// own code and message into result when it fails.
		if (!isMilaLinClient(host,result)) {
			return result;
		}		
		
		if (!isSupervisor(host,result)) {
			return result;
		}
		
		// Each object needs its own file in this folder, named after the object plus ".xml", e.g.
		// object A uses A.xml.
		String dir_name = System.getProperty("user.dir") + "//transfer//encryption";
		File dir=new File(dir_name);
		if (!dir.isDirectory()||!dir.exists()) {
			result.setCode(417);
			result.appendln(host.getLocaleString("message.error.encryptionNotFound"));
			return result;
		}
		// Cleared by any unknown object or missing file; the loop still handles the remaining
		// names, and only the final code reflects it.
		boolean status = true;	

		SQLExecuter sqlExecuter = host.getSQLExecuter();
		if (sqlExecuter == null) {
			result.setCode(417);
			result.appendln(host.getLocaleString("message.error.sqlExecuterIsNull"));
			return result;
		}
		
		for (int i=0;i<names.length ;i++ ) {
			String name = names[i];
			// Null or empty entries from the split are skipped without output.
			if (name == null || name.isEmpty()) continue;
			
			result.append(name).append(":");
			TObject object = host.getObject(name);
			if (object == null) {
				result.appendln(host.getLocaleString("message.error.objectNotFound"));
				status = false;				
			}
			else {
				File f = new File(dir,name+".xml");
				if (!f.exists()) {
					result.appendln(host.getLocaleString("message.error.encryptionNotFound"));
					status = false;
				}
				else {
					result.appendln(" ");
					// A file that exists but cannot be parsed returns counts of 0 and 0 and leaves
					// status untouched.
					int[] counter = encryption(host,object,f,sqlExecuter,result);
					if (counter != null && counter.length >= 2) {
						result.append(host.getLocaleString("message.encryption.success")).append(":").append(counter[0]+"");
						result.append("    ");
						result.append(host.getLocaleString("message.encryption.failure")).append(":").appendln(counter[1]+"");
					}	
				}			
			}
					
		}
		
		if (status) {
			result.setCode(0);
		}
		else {
			result.setCode(417);
		}
		
		return result;
	}
		
	private int[] encryption(Host host, TObject object, File f, SQLExecuter sqlExecuter, ResultInterface result) {
		// counter[0] counts records saved; counter[1] counts records with a bad identity, a field
		// that failed to encode, or a failed save.
		int[] counter = new int[2];
		counter[0] = 0;
		counter[1] = 0;
		
		// Maps field name to algorithm name and key; a later element with the same name replaces
		// an earlier one.
		Hashtable<String,ValueStructure> algoNames = new Hashtable<String,ValueStructure>();
		
		Document document = null;
		try {
			SAXReader reader = new SAXReader();
			document = reader.read(f);
		}
		catch(DocumentException e) {
			// A parse failure is only logged to the host's background messages; document stays
			// null, so the map stays empty and zero counts are returned.
			if (host!=null) {
				StringBuilder sb = new StringBuilder();
				sb.append("DocumentException when read xml file[file=");
				sb.append(f.getAbsolutePath());
				sb.append("] - ");
				if (e!=null) sb.append(e.getMessage());
				
				host.backgroundMessage(4,sb.toString(),1);
			}
		}
		
		// Each child element names a field; its "parse" attribute holds "algorithm:key"
		if (document != null) {
			Element root = document.getRootElement();
			if (root != null) {
				Iterator children = root.elementIterator();
				if (children!=null) {
					while(children.hasNext()) {
						Element child = (Element)children.next();
						
						String fieldName = child.getName();
						if (fieldName == null || fieldName.isEmpty()) {
							continue;
						}
						
						String algoParse = null;
						Attribute attribute = child.attribute("parse");
						if (attribute != null) {
							algoParse = attribute.getValue();
							
							if (algoParse != null && !algoParse.isEmpty()) {						
								// Splits "name:key" on ":"; with "A:k:x" only A and k are used,
								// and a value with no ":" is ignored.
								String[] array = DataUtility.StringToArray(algoParse,":");
								if (array != null && array.length >= 2) {									
									algoNames.put(fieldName,new ValueStructure(array[0],array[1]));
								}
							}
						}
					}
				}
			}
		}
		
		// Nothing to encrypt, so no query is run.
		if (algoNames.size() <= 0) {
			return counter;
		}
		
		Condition condition = new Condition();
		
		StringBuilder sb = new StringBuilder();
		// The select list is the identity column followed by every mapped field, e.g. "id,f1,f2";
		// field order follows Hashtable enumeration and is not fixed.
		sb.append(object.getIdentity());
		
		Enumeration<String> keys = algoNames.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			sb.append(",").append(key);
		}
		
		condition.setSelect(sb.toString());
		condition.setCount(100);
		
		// Page through the records in batches of the condition's count
		int skip=0;
		Object[] items = null;
		do {
			condition.setSkip(skip);
			items = host.search(object,condition);
			if (items != null && items.length > 0) {
				for (int i=0;i<items.length ;i++ ) {
					if (items[i]==null) continue;
					
					boolean ok = encryption(host,object,algoNames,(StringHash)items[i],sqlExecuter,result);
					if (ok) {
						counter[0]++;
					}
					else {
						counter[1]++;
						
						result.append(host.getLocaleString("message.encryption.error.info"));
						// A failed record is reported by its full toString contents after the
						// error text.
						result.append("[").append(items[i].toString()).append("]");
					}
				}				

				// Paging stops at the first page shorter than the count of 100: 250 records give
				// pages of 100, 100 and 50, while exactly 200 give 100, 100 and then an empty
				// page.
				skip += items.length;
			}
		}while(items != null && items.length == condition.getCount());
		
		return counter;		
	}
	
	private boolean encryption(Host host, TObject object, Hashtable<String,ValueStructure> algoNames, StringHash info, SQLExecuter sqlExecuter, ResultInterface result) {
		// The identity read back through the select list locates the row to update; a parsed value
		// of zero or less rejects the record before any encoding.
		String id = info.get(object.getIdentity());
		long lID = DataUtility.StringToLong(id);
		if (lID <= 0) {
			result.appendln(host.getLocaleString("message.encryption.error.identity"));
			return false;
		}
		
		// ok turns false on any field that fails to encode, but the loop keeps going so that every
		// failing field is reported.
		boolean ok = true;		
		StringHash newInfo = new StringHash();
		Iterator<Map.Entry<String, ValueStructure>> iterator = algoNames.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, ValueStructure> entry = iterator.next();
			String field = entry.getKey();
			ValueStructure algo = entry.getValue();
			
			String message = info.get(field);
			// Null or empty values are left out of newInfo, so they are not rewritten.
			if (message != null && !message.isEmpty()) {
				String encodeMessage = null;
				try {
					// The algorithm name and key come from the XML "parse" attribute; any of the
					// caught crypto exceptions is logged and leaves encodeMessage null, which
					// counts as a failure.
					encodeMessage = AlgorithmFactory.Encode(algo.getName(),algo.getValue(),message);
				}
				catch(NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|IllegalBlockSizeException|BadPaddingException e) {
					StringBuilder sb = new StringBuilder();
					sb.append("NoSuchAlgorithmException,NoSuchPaddingException,");
					sb.append("InvalidKeyException,IllegalBlockSizeException or");
					sb.append(" BadPaddingException when decode message![name=").append(algo.getName());
					sb.append("] - ");
					if (e!=null) {
						sb.append(e.getMessage());
					}
					host.backgroundMessage(4,sb.toString(),1);
				}
				
				if (encodeMessage == null || encodeMessage.isEmpty()) {
					ok = false;
					result.append(field).append(":");
					result.appendln(host.getLocaleString("message.encryption.error.encode"));
				}
				else {
					newInfo.put(field,encodeMessage);
				}
			}
		}
		
		// The row is written only when every field encoded, so a record is either fully updated or
		// left unchanged; the save's own return value then decides the outcome.
		if (ok) {
			ok = sqlExecuter.set(object.getTable(),newInfo,object.getIdentity(),lID);
		}
		
		return ok;		
	}
	
	private boolean isSupervisor(Host host, Result result) {
		boolean isSupervisor = false;

		Credentials credentials = host.getCredentials();
		if (credentials != null) {
			User user = credentials.getUser();
			if (user != null) {				
				// Missing credentials or a missing user count as not a supervisor.
				isSupervisor = user.isSupervisor(host);
			}
		}//End if (credentials != null) {

		if (!isSupervisor) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
		}
		
		return isSupervisor;
	}	
	
	/**
	 * True only when the client user name is exactly "MilaLin", case-sensitive; otherwise sets
	 * code 400 unless result is null.
	 */
	private boolean isMilaLinClient(Host host, Result result) {
		boolean isMilaLin = false;

		Credentials credentials = host.getCredentials();
		if (credentials != null) {
			Client client = credentials.getClient();
			if (client != null) {	
				String username = client.getUserName();
				if (username != null && username.equals("MilaLin")) {			
					isMilaLin = true;				
				}
			}
		}//End if (credentials != null) {
		
		if (!isMilaLin && result != null) {
			result.setCode(400);
			result.append(host.getLocaleString("message.noRight"));
			result.append("\r\n");
		}
		
		return isMilaLin;
	}	
}
