package net.milalin.system;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helpers to create an empty DOM document and to serialize one to a stream.
 */
public class XMLOut {
	/**
	 * 生成一个空Document.
	 * */
	public static Document newDocument() {
		// Template with a single milalin root element and only ASCII characters. On a parse error
		// the method prints to stderr and returns null.
		String empty = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><milalin></milalin>";
		Document _return = null;
		try {
			ByteArrayInputStream bs = new ByteArrayInputStream(empty.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			_return = db.parse(bs);
			if( _return == null )
				System.err.println("ERR:Can't parse.");
		}
		catch(Exception e) {
			System.err.println("ERR:" + "+" + e.toString());
		}
		return _return;
	}
	/**
	 * 输出XML信息
	 * @param output 输出流
	 * @param encoding 编码
	 * */
	public static boolean write(Document doc, OutputStream output, String encoding) {
		// Returns false when doc or output is null, when no transformer can be created, or when
		// the transform fails.
		boolean _return = false;
		if( doc == null || output == null )
			return _return;
		//输出
		DOMSource domsource = new DOMSource(doc);
		StreamResult sr = new StreamResult(output);
		
		//2.得到转换器
		Transformer t = null;
		try{
			TransformerFactory tf = TransformerFactory.newInstance();
			t = tf.newTransformer();
		}
		catch(TransformerConfigurationException tce) {
			System.err.println("ERR:Transformer Configuration Exception\n");
			tce.printStackTrace();
		}
		
		if( t != null ) {
			//设置输出属性
			Properties properties = t.getOutputProperties();
			// encoding must not be null, because Properties rejects null values.
			properties.setProperty(OutputKeys.ENCODING, encoding);
			properties.setProperty(OutputKeys.METHOD, "xml");
			properties.setProperty(OutputKeys.VERSION, "1.0");
			properties.setProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperties(properties);
			//3.转换
			try {
				t.transform(domsource, sr);
				_return = true;
			}
			catch(TransformerException te) {
				System.err.println("ERR:Transformer Exception\n");
				te.printStackTrace();
			}
		}	
		return _return;
	}
}
