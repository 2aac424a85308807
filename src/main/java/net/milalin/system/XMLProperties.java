/*
 * Holds an XML configuration as a DOM document and answers dotted-path lookups into it, such as
 * key "milalin.system.configfile" with attribute "path". The document is parsed from a file path
 * or stream in reset or load, or is handed in ready-made. Further files, directories of files or
 * streams are merged in by include, which matches elements by name and overlays their attributes.
 * Attribute reads pass through path normalisation, a url '$'-to-'&' rewrite and %name% expansion
 * from ancestor elements. Objects under milalin.object fall back to shorter dotted names and then
 * to "default", and matched object elements are cached until close.
 */
package net.milalin.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.milalin.util.DataUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML property object
 */
 public class XMLProperties extends MilaLinProperties
{
	/**
	 * Path given to the constructor or to load(String); reset opens it when no stream is held, and
	 * getXMLFile returns it.
	 */
	String               xmlFile;
	/**
	 * Stream for reset to parse; a stream that reset opened from xmlFile is closed and cleared
	 * afterwards, while a stream passed by the caller stays referenced and open.
	 */
	InputStream          ins;
	/**
	 * The parsed configuration that every lookup, include and set works on; it is null until a
	 * parse succeeds and again after close.
	 */
	Document             document;
	/**
	 * Cache from a requested object name to the milalin.object child that getObjNode matched;
	 * created on the first hit and dropped by close.
	 */
	Hashtable<String,Node>   objectNodes;
		
	/**
	 * Parses the named file at once through reset; isValid then reports whether the parse worked.
	 */
	public XMLProperties(String xmlFile)
	{
		this.xmlFile=xmlFile;
		reset();
	}
	/**
	 * Parses the stream at once; the stream is not closed here and remains held in ins.
	 */
	public XMLProperties(InputStream ins)
	{
		this.ins=ins;
		reset();
	}
	/**
	 * Wraps an existing document without parsing; valid becomes true only for a non-null document.
	 * With no file or stream held, a later reset just clears valid and keeps the document.
	 */
	public XMLProperties(Document doc)
	{
		this.document=doc;
		if (document != null)
		{
		  valid=true;
	 	} 				
	}
	/**
	 * Reparses from xmlFile or ins and stores the outcome in valid. A file is opened only when no
	 * stream is held, and only that self-opened stream is closed and nulled afterwards, so each
	 * reset reads the file fresh. If the file can't be opened, valid stays false and the previous
	 * document is kept.
	 */
	public void reset()
	{
		valid=false;
		boolean opened=false;
		if (ins==null&&xmlFile!=null)
		{
			try {
				ins=new FileInputStream(xmlFile);
				opened=true;
			System.out.println("SYS:XML config="+xmlFile);
			}
			catch (FileNotFoundException e) {
				System.out.println("ERR:XML File error:"+xmlFile+" - "+e.toString());
			}
		}
		if (ins!=null)
		{
			// Clear the old tree first so that a failed parse leaves no stale document behind.
			document=null;
			valid=load(ins);
			if (opened)
			{
				try {
					ins.close();
				}
				catch (IOException e) {
					System.out.println("ERR: close xml file="+xmlFile+" - "+e.toString());
				}
				ins=null;
			}
		}
	}
	
	/**
	 * Drops the object cache and the document; lookups then find nothing until reset or load runs
	 * again.
	 */
	public void close()
	{
		if (objectNodes!=null)
			objectNodes.clear();
		objectNodes=null;
		document=null;
		
	}
	
	/**
	 * Parses the stream into document and returns true on success; parse, configuration and I/O
	 * errors are logged and leave document null. The stream is not closed here, because reset
	 * closes only streams it opened itself.
	 */
	public boolean load(InputStream ins)
	{
		boolean flag=false;
		try
		{
			// parse the XML into a document object
			System.out.print("SYS: load XMLConfig...");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			System.out.print(" DocumentBuilderFactory="+factory);
			// create the builder and parse the file
			DocumentBuilder builder = factory.newDocumentBuilder();
			System.out.print(" DocumentBuilder="+builder);
			System.out.print(" ins="+ins);
			document = builder.parse(ins);
			System.out.println(" document="+document);
			flag=true;
		}
		catch(SAXException sxe)
		{
			// Error generated during parsing
			
			System.out.println("FATAL ERR:"+sxe.toString());
			Exception  x = sxe;
			// A SAXException may wrap the underlying cause; that cause is printed instead when
			// present.
			if (sxe.getException() != null)
				x = sxe.getException();
			x.printStackTrace();
			document=null;
		}
		catch(ParserConfigurationException pce)
		{
			// Parser with specified options can't built
			System.out.println("FATAL ERR:"+pce.toString());
			pce.printStackTrace();
			document=null;
		}
		catch(IOException ioe)
		{
			// I/O error
			System.out.println("FATAL ERR:"+ioe.toString());
			ioe.printStackTrace();
			document=null;
		}
		catch(NullPointerException pe)
		{
			pe.printStackTrace();
		}
		if (flag)
			System.out.println("SYS: load XMLConfig...OK!");
		else
			System.out.println("ERR:Can't parse the XMLConfig");
		return flag;
	}
  
   /**
    * Same parse as the stream overload but from a file path. It replaces xmlFile even when parsing
    * fails, and it returns the outcome without touching valid.
    */
   public boolean load(String file)
  	{
		boolean flag=false;
		xmlFile=file;
		try {
			System.out.print("SYS: load XMLConfig file="+xmlFile);
			// parse the XML into a document object
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			System.out.print(" DocumentBuilderFactory="+factory);
			// create the builder and parse the file
			DocumentBuilder builder = factory.newDocumentBuilder();
			System.out.print(" DocumentBuilder="+builder);
			System.out.print(" xmlFile="+xmlFile);
			document = builder.parse(new File(xmlFile));
			System.out.println(" document="+document);
			if (document == null)
			{
				System.out.println("ERR:XML File error:"+xmlFile);
			}
			else {
				flag=true;
				System.out.println("SYS: load XMLConfig file="+xmlFile+" ... OK!");
			}
		}
		catch(SAXException sxe)
		{
			// Error generated during parsing
			
			Exception  x = sxe;
			if (sxe.getException() != null)
				x = sxe.getException();
			x.printStackTrace();
			document=null;
		}
		catch(ParserConfigurationException pce)
		{
			// Parser with specified options can't built
			pce.printStackTrace();
			document=null;
		}
		catch(IOException ioe)
		{
			// I/O error
			ioe.printStackTrace();
			document=null;
		}
		return flag;
  	}
  	
	/**
	 * Merges every .xml file in dir, then walks all entries of dir again and recurses into each;
	 * plain files reach the recursion but return true at once because they are not directories.
	 * The result is false if any file at any depth failed to include, while a missing or
	 * non-directory path gives true with nothing merged.
	 */
	public boolean includeDir(File dir)
  	{
  		boolean flag=true;
  		if (dir.exists()&&dir.isDirectory())
  		{
  			FilenameFilter filter=new XMLFilter();
  			String[]  xmlFiles =dir.list(filter);
  			if(xmlFiles!=null)
  			{
  				for (int i=0;i<xmlFiles.length;i++)
  				{
  					if(!include(dir.getPath()+File.separator+xmlFiles[i]))
  						flag=false;
  				}
  			}
  			// listFiles returns null on an I/O error; the files already merged at this level still
  			// count toward the result.
  			File[] dirs=dir.listFiles();
  			if (dirs==null)
  				return flag;
  			for (int i=0;i<dirs.length;i++)
  			{
  				if (!includeDir(dirs[i]))
  					flag=false;
  			}
  		}
  		return flag;
  	}
  	/**
  	 * Parses appfile and merges it into document through the node overload. A missing file or a
  	 * parse error returns false and merges nothing; true means the file parsed, whatever the merge
  	 * itself reports.
  	 */
  	public boolean include(String appfile)
  	{
  		boolean flag=false;
  		if (appfile!=null)
  		{
  			Document appDoc = null;
  			try {
  				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  				// keep external entities out of the parsed configuration
  				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
  				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  				DocumentBuilder builder = factory.newDocumentBuilder();
  				File file=new File(appfile);
  				if (file!=null&&file.exists())   
  				{
  					appDoc = builder.parse(file);
  					if (appDoc == null)
  					{
  						System.out.println("ERR:XML File error:"+appfile);
  					}
  					else {
  						flag=true;
     				}
  				}
  			}
  			catch(SAXException spe)
  			{ 
  				System.out.println("Exception parse XML file:"+appfile);
  				spe.printStackTrace();
  			}
  			catch(ParserConfigurationException pce)
  			{ 
  				System.out.println("Exception parse XML file:"+appfile);
  				pce.printStackTrace();
  			}
  			catch(IOException ioe)
  			{ 
  				System.out.println("Exception parse XML file:"+appfile);
  				ioe.printStackTrace();
  			}
  			if (appDoc != null)
  			include(document,appDoc);
		}
  		return flag;
  	}
  	

  	/**
  	 * Stream form of the file include: it parses and merges, and returns whether the parse
  	 * succeeded. The stream is not closed here.
  	 */
  	public boolean include(InputStream ins)
  	{
  		boolean flag=false;
  		if (ins!=null)
  		{
  			Document appDoc = null;
  			try {
  				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  				// keep external entities out of the parsed configuration
  				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
  				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  				DocumentBuilder builder = factory.newDocumentBuilder();
  				appDoc = builder.parse(ins);
   				if (appDoc == null)
  				{
  					System.out.println("ERR:XML File error:");
  				}
 				else {
  					flag=true;
   					System.out.println("SYS: include XMLConfig ...OK!");
  				}
  			}
  			catch(SAXException sxe)
  			{ 
  				Exception  x = sxe;
  				if (sxe.getException() != null)
  					x = sxe.getException();
  				x.printStackTrace();
  			}
  			catch(ParserConfigurationException pce)
  			{ 
  				pce.printStackTrace();
  			}
  			catch(IOException ioe)
  			{ 
  				ioe.printStackTrace();
  			}
  			if (appDoc != null)
  			include(document,appDoc);
		}
  		return flag;
  	}
  	
  	/**
  	 * Merges appNode's element children into sNode by name. A child with no same-named direct
  	 * child in sNode is deep-imported into document and appended. Otherwise its attributes are
  	 * copied onto the match, overwriting same-named ones, and its children are merged the same
  	 * way; text and comments are skipped. Merging <milalin><object><a x="2"
  	 * y="3"/></object></milalin> into a document that has <a x="1"/> under milalin.object leaves
  	 * <a x="2" y="3"/>. It returns false when any import or append throws, at any depth.
  	 */
  	public synchronized boolean include(Node sNode,Node appNode)
  	{
  		boolean flag=true;
 		if (sNode==null||appNode==null)
  			return flag;
  		NodeList nl=appNode.getChildNodes();
  		if (nl==null)
  			return flag;
  		int len=nl.getLength();
  		if (len>0)
  		{
			for (int i=0;i<len;i++)
			{
				if (nl.item(i).getNodeType()==Node.ELEMENT_NODE)
  				{
					String key=nl.item(i).getNodeName();
					// Only direct children are matched and the first match wins, so a repeated
					// element in appNode merges into the same target each time, and an element
					// appended earlier in this loop can be matched by a later sibling.
					Node spnode=getKeyNode(sNode,key,true);
					if (spnode==null)
					{
						try
						{
							Node newnode=document.importNode(nl.item(i), true);
							// A Document node accepts only one element child, so an included file
							// whose root name differs from this document's root fails here and is
							// reported.
							sNode.appendChild(newnode);
						}
						catch (DOMException e) {
							flag=false;
							System.out.println("ERR: include new node="+nl.item(i)+"..."+e.toString());
						}
					}
					else {
						NamedNodeMap nm=nl.item(i).getAttributes(); 
						if (nm!=null)
						{
							int nml=nm.getLength();
							for (int k=0;k<nml;k++)
							{
								try
								{
									// Attributes are recreated from this document because the
									// source nodes belong to the other parsed Document.
									Attr attr=document.createAttribute(nm.item(k).getNodeName());
									attr.setValue(nm.item(k).getNodeValue());	
									((Element) spnode).setAttributeNode(attr);
								}
								catch (DOMException e) {
									System.out.println("ERR: add nodeMap="+nm.item(k)+"..."+e.toString());
								}
							}
						}
						if (!include(spnode,nl.item(i)))
							flag=false;
					}
				}
			}
		}
 		return flag;
  }
  
  	public boolean isValid()
  	{
  		return valid;
  	}
    /**
     * Serialises the given instance's document through XMLOut only when that instance is valid; a
     * null charset becomes ISO-8859-1. The stream is left open for the caller.
     */
    public boolean writeXMLProperties(XMLProperties xmlProperties, OutputStream out, String charset)
  	{
  		boolean flag=false;
  		if (out!=null&&xmlProperties!=null&&xmlProperties.isValid())
  		{
  			if (charset==null)
  				charset="ISO-8859-1";
  			flag=XMLOut.write(xmlProperties.getDocument(),out,charset);
  		}
  		return flag;
  	}
  	
  	/**
  	 * Writes back to the file named by the path attribute of milalin.system.configfile. Returns
  	 * false if that attribute is unset.
  	 */
  	public boolean writeXMLProperties()
  	{
  		String systemConfigFile=get("milalin.system.configfile","path");
  		return writeXMLProperties(this,systemConfigFile,null);
  	}
  	
  	/**
  	 * Opens xmlFile for writing, delegates to the stream overload and closes the stream whatever
  	 * that returned. It returns false when the name is null or the file can't be opened.
  	 */
  	public boolean writeXMLProperties(XMLProperties xmlProperties,String xmlFile,String charset)
  	{
  		boolean flag=false;
  		if (xmlFile==null) return false;
  		FileOutputStream fout=null;
		try
		{
			fout=new FileOutputStream(xmlFile);
		}
		catch (FileNotFoundException fe) {
			System.out.println("ERR:write system xml file="+xmlFile+" - "+fe.toString());
		}
		if (fout==null) return false;
		flag=writeXMLProperties(xmlProperties,fout,charset);
		try
		{
			fout.close();
		}
		catch (IOException ioe) {
			System.out.println("ERR: close xml file="+xmlFile+" - "+ioe.toString());
		}

  	return flag;
  	}
  	
  	public String getXMLFile() {
  		return xmlFile;
  	}
  	/**
  	 * Depth-first search for name plus ".xml", compared case-insensitively, returning its full
  	 * path. Files in dir itself are checked before any subdirectory, and the first subdirectory
  	 * hit wins. With name "app", a file "App.XML" matches; the result is null when nothing matches
  	 * or dir is not a directory.
  	 */
  	public String getXMLFile(String name,File dir)
  	{
  		String xmlfile=null;
  		if (dir.exists()&&dir.isDirectory())
  		{
  			FilenameFilter filter=new XMLFilter();
  			String[]  xmlFiles =dir.list(filter);
  			if(xmlFiles!=null)
  			{
  				for (int i=0;i<xmlFiles.length;i++)
				{
  					if (xmlFiles[i].equalsIgnoreCase(name+".xml"))
  						return dir.getPath()+File.separator+xmlFiles[i];
				}
  			}
  			File[] dirs=dir.listFiles();
  			if (dirs==null)
  				return xmlfile;
  			for (int i=0;i<dirs.length;i++)
  			{
  				xmlfile=getXMLFile(name,dirs[i]);
  				if (xmlfile!=null)
  					break;
  			}
  		}
  		return xmlfile;
  	}
  	
  	/**
  	 * True when the dotted path resolves to an element from the document root, whatever attributes
  	 * it has.
  	 */
  	public boolean isExists(String key)
  	{
  		if (getNode(document,key)!=null)
  			return true;
  		return false;
  		
  	}
  	
    public Document getDocument()
    {
    	return document;
    }
	public String get(String key)
	{
		return get(key,null);
	}
	public String get(String key,String attribute)
	{
		return get(document,key,attribute);
	}

	/**
	 * A null pnode gives null; otherwise the lookup starts at the node it wraps.
	 */
	public String get(PropertyNode pnode,String key,String attribute)
  {
  	String value=null;
  	if (pnode!=null)
  	{
		value=get(pnode.getNode(),key,attribute);
  	}
 	return value; 	
  }
 	/**
 	 * Resolves key with getNode, then reads the attribute through getAttribute, so the path, url
 	 * and %name% conversions apply. Null when the element or the attribute is missing.
 	 */
 	public String get(Node docnode,String key,String attribute)
 	{
		Node node=getNode(docnode,key);
		if (node==null) {
			return null;
		}
		String value=getAttribute(node,attribute);
 		return value; 
 	}
 	// replaces %name% markers with the value found on the nearest ancestor, or drops them
 	private String replaceVflag(String value,Node node)
 	{

		// Each marker body is read in getProperty's key-and-attribute form, so "%app.name%" means
		// the name attribute of a child element app. A body without a dot never resolves, and the
		// marker is removed. The search starts at node's parent and climbs to the Document,
		// resolving the path from each ancestor's children in turn.
		if(value==null||node==null)
			return value;
		String vkey;
		int loc1;
		String vv;
		// Markers are replaced left to right until no '%' remains, and an unpaired '%' returns the
		// rest unchanged. For example, "%app.name%-log", with a sibling <app name="demo"/>,
		// becomes "demo-log", while "%none%-log" becomes "-log".
		while ((loc1=value.indexOf("%"))>=0)
		{
			int loc2=value.indexOf("%",loc1+1);
			if(loc2<=0)
				return value;
			vkey=value.substring(loc1+1,loc2);
			Node upnode=node.getParentNode();
			vv=null;
			while(upnode!=null)
			{
				// getProperty reads through getAttribute, so the substituted value has its own
				// markers already expanded.
				vv=getProperty(upnode,vkey,null);
				if(vv!=null)
					break;
				upnode=upnode.getParentNode();
			}
			if (vv!=null)
			{
				if(loc2+1 < value.length() )
					value = value.substring(0,loc1) + vv+ value.substring(loc2+1,value.length());
				else
	 				value = value.substring(0,loc1) + vv;
	 		}
	 		else {
				if(loc2+1 < value.length() )
					value = value.substring(0,loc1) + value.substring(loc2+1,value.length());
				else
	 				value = value.substring(0,loc1);
	 		}
		}
		return value;
	}
	public Vector<String> getProperties(String key)
  {	
  	return getProperties(document,key);
  }
  public Vector<String> getProperties(PropertyNode pnode,String key)
  {	
  	Vector<String> v=null;
	if (pnode!=null) 
	 	v=getProperties(pnode.getNode(),key);
 			
	return v;
	}
	protected Vector<String> getProperties(Node node,String key)
	{ 	
	Node mynode=getNode(node,key);
		
	return getProperties(mynode);
  }
  public Vector<String> getProperties(PropertyNode pnode)
  {	
		Vector<String> v=null;
	if (pnode!=null)
  		v=getProperties(pnode.getNode());	
  	return v;
	}
	/**
	 * Lists the names of node's element children in document order, duplicates included;
	 * <object><a/><b/><a/></object> gives [a, b, a]. Null for a null node or one with no children
	 * at all. The result is an empty vector when the children are only text or comments, such as
	 * whitespace between tags.
	 */
	protected Vector<String> getProperties(Node node)
	{
  	Vector<String> v=null;
  	if (node!=null)
		{
  		NodeList nl=null;
  		try {
  			nl=node.getChildNodes();
  		}
  		catch (NullPointerException e) {
  			e.printStackTrace();
  			System.out.println("ERR:Node="+node);
  		}
  		if (nl!=null)
  		{
  			int len=0;
  			try {	
  				len=nl.getLength();
  			}
  			catch (NullPointerException e) {
  				e.printStackTrace();
  				System.out.println("ERR:NodeList="+nl);
  			}
   			if (len>0)
 			{
  					v=new Vector<String>();
  				for (int i=0;i<len;i++)
					{
						Node nd=null;
						try {
							nd=nl.item(i);
						}
						catch (NullPointerException e) {
							e.printStackTrace();
						}
 						if (nd!=null&&nd.getNodeType()==Node.ELEMENT_NODE)
 						v.add(nd.getNodeName());
  				}
 			}
  		}
	}
	return v;
	}
	
	public Vector<Node> getPropertyNodes(PropertyNode pnode,String key)
	{
		return getPropertyNodes(pnode.getNode(),key);
	}
	/**
	 * Resolves key from node, then walks the children as getProperties(Node) does but collects the
	 * element nodes themselves, with the same null and empty results.
	 */
	protected Vector<Node> getPropertyNodes(Node node,String key)
 	{
  		Vector<Node> v=null;
  		Node mynode=getNode(node,key);
  		if (mynode!=null)
  		{
  			NodeList nl=mynode.getChildNodes();
  			if (nl!=null)
 			{
  				int len=nl.getLength();
  				if (len>0)
 					{
  					v=new Vector<Node>();
  					for (int i=0;i<len;i++)
  					{
  						Node nd=nl.item(i);
 						if (nd!=null&&nd.getNodeType()==Node.ELEMENT_NODE)
  							v.add(nd);
  					}
  				}
 			}
  		}
  		return v;
	}
	
	public String getProperty(String key,String attribute)
  {	
  	return getProperty(document,key,attribute);
  }
  /**
   * When attribute is null, the last dotted segment of key names the attribute:
   * "milalin.system.configfile.path" reads the path attribute of milalin.system.configfile, and a
   * key without a dot gives null. Each segment must be a direct child. Unlike getNode, an empty
   * path keeps the start node, so ".path" reads node's own path attribute.
   */
  public String getProperty(Node node,String key,String attribute)
  {	
  	String value=null;
  	if (key==null) return null;
  	String newkey=key;
  	String newattribute=attribute;
  	if (newattribute==null) 
  	{
  		int loc; 
		loc=key.lastIndexOf("."); 
		if (loc < 0) return value;
		newattribute=key.substring(loc+1,key.length());
		newkey=key.substring(0,loc);
		
	}
	Node mynode=node;
  	StringTokenizer st = new StringTokenizer(newkey,".");
	String nk=null;
	while(mynode!=null&&st.hasMoreTokens())
	{
		nk=st.nextToken();
		Node upnode=mynode;
			mynode=getKeyNode(upnode,nk,true);
	}
	
 	if (mynode!=null)
  	{
  		
  		value=getAttribute(mynode,newattribute);
  	}
  	return value;
	}	
	
	public String getAttribute(PropertyNode pnode,String attribute)
	{
		String value=null;
		if (pnode!=null)
  		{
			value=getAttribute(pnode.getNode(),attribute);
  		}
 		return value; 
	}
 	/**
 	 * Finds the attribute by exact name, then post-processes it. Path and file values go through
 	 * DataUtility.CheckPath, and url values have every '$' turned into '&', so "a?x=1$y=2" reads
 	 * as "a?x=1&y=2". %name% markers are expanded last. A null attribute or node gives null.
 	 */
 	protected String getAttribute(Node node,String attribute)
 	{
		String value=null;
  		if (attribute!=null&&node!=null) 
		{
  			NamedNodeMap nm=node.getAttributes(); 
  			if (nm!=null)
  			{
 				int nml=nm.getLength();
 				for (int k=0;k<nml;k++)
				{
					Node item=nm.item(k);
					if (attribute.equals(item.getNodeName()))
  					{
						value=item.getNodeValue();
						break;
 					}
 				}
  			}
		}
		if (value!=null)
 		{
			if (attribute.equals("path")||attribute.equals("file")) 
 				value=DataUtility.CheckPath(value);
 			if (attribute.equals("url")) 
 				value=value.replace('$','&');
  		}
  		return replaceVflag(value,node); 
 	}
 	
 	 /**
 	  * Reads an attribute like the Node overload, without the path and url conversions. When the
 	  * attribute is missing, defaultValue is written into the element through this document, so
 	  * later reads find it, and it is returned after marker expansion.
 	  */
 	 public String getAttribute(Element node,String attribute,String defaultValue)
 	{
 		String value=null;
  		if (attribute!=null&&node!=null&&node.getNodeType()==Node.ELEMENT_NODE) 
 		{
  			NamedNodeMap nm=node.getAttributes(); 
 			if (nm!=null)
 			{
 				int nml=nm.getLength();
  				for (int k=0;k<nml;k++)
				{
					Node item=nm.item(k);
 					if (attribute.equals(item.getNodeName()))
  					{
  						value=item.getNodeValue();
 						break;
					}
 				}
 			}
  			if (value==null)
  			{
  				value=defaultValue;
  				try {
  					// An element from another Document rejects this attribute with a DOMException,
  					// which is logged, and the default is still returned.
  					Attr attr=document.createAttribute(attribute);
  					attr.setValue(value);
  					node.setAttributeNode(attr);
  				}
  				catch (DOMException e) {
  					System.out.println("ERR:set node value="+value+"..."+e.toString());
 				}
  			}
  		}
  		return replaceVflag(value,node); 	
 	}
 	
 	
	public Node getNode(String key)
  {	
  		return getNode(document,key);
	}
 	
  /**
   * xmlpath is a dot-separated chain of element names, each a direct child of the one before.
   * "milalin.object" finds element milalin under node, then object under that. StringTokenizer
   * skips empty segments, and a path with no segments gives null.
   */
  public Node getNode(Node node,String xmlpath)
  	{ 
  		if (node==null||xmlpath==null)
  			return null;
  		StringTokenizer st = new StringTokenizer(xmlpath,".");	
  		Node upnode=node;
  		Node mynode = null;
 		String nk=null;
 		int count=0;
 		while(st.hasMoreTokens())
		{
			nk=st.nextToken();
			if (count==0)
 				mynode=getKeyNode(upnode,nk);
  			else {
	 			mynode=getKeyNode(upnode,nk,true);
 			}
 			count++;
  			// The first missing segment ends the walk and null is returned; no deeper search is
  			// made.
  			if (mynode==null)
 				break;
  			else
  				upnode=mynode;
 		}
  		return mynode;
	}
	
	  /**
	   * Shorthand for a one-level match among direct children.
	   */
	  protected Node getKeyNode(Node upNode,String skey)	
  {
  		return getKeyNode(upNode,skey,true); 
  }
  
  /**
   * Returns the first element child named skey. With isOnlyOneLevel false the search is
   * depth-first, descending into each non-matching element before trying its next sibling, so a
   * deep match under an early child wins over a direct child further along. When the loop runs
   * out, the loop variable is null, which is the not-found result.
   */
  protected Node getKeyNode(Node upNode,String skey,boolean isOnlyOneLevel)	
  {
  	if (upNode==null||skey==null)
  		return null;
  	Node node=null;
  	
  	for (node=upNode.getFirstChild();node!=null;node=node.getNextSibling())
  	{
	 if(node.getNodeType()==Node.ELEMENT_NODE)
	 {
	  if (skey.equals(node.getNodeName()))
  	  	break;
  	  if (isOnlyOneLevel==false) {
  	  	Node subnode=getKeyNode(node,skey,isOnlyOneLevel);
  	  	if (subnode!=null)
  	  	{
  	  		node=subnode;
  	  	 	break;
  	  	}
  	  }
  	 }
  	}
  	return node;
  }
  
  /**
   * Looks for an element named skey among the children of subNode's parent, which includes subNode
   * itself. With isOnlyOneLevel false it repeats one level higher each time, until a node without
   * a parent ends the search with null.
   */
  protected Node getUpNode(Node subNode,String skey,boolean isOnlyOneLevel)	
  {
  	if (subNode==null||skey==null)
  		return null;
  	Node node=null;
  	Node upNode=subNode.getParentNode();
  	if (upNode==null)
  		return null;
  	for (node=upNode.getFirstChild();node!=null;node=node.getNextSibling())
  	{
 	 if(node.getNodeType()==Node.ELEMENT_NODE)
 	 {
 	   if (skey.equals(node.getNodeName()))
 	       return node;
 	  }
 	}
 	if (isOnlyOneLevel==false)
  	  return getUpNode(upNode,skey,isOnlyOneLevel);
  	return null;
  }
  
  public void set(long owner,String key,String attribute,String value)
  {
  	
  }
  	public void set(String key,String attribute,String value)
  	{
  		set(document,key,attribute,value);
  	}
  	/**
  	 * Walks key from node one direct child per segment, creating and appending any missing
  	 * element, then sets the attribute on the last element. set(doc, "milalin.log", "level", "2")
  	 * adds <log level="2"/> under the root milalin when absent. It returns true only when the
  	 * attribute was stored; with a null attribute or value the path is still created and false is
  	 * returned.
  	 */
  	public synchronized boolean set(Node node,String key,String attribute,String value)
 	{	
  		boolean flag=false;
 		if (node==null||key==null)
  			return flag;
 		if(attribute!=null&&value!=null)
 		{
 		// On platforms whose separator is not '/', path and file values are stored with '/', so
 		// "conf\a.xml" becomes "conf/a.xml" on Windows.
 		if ((attribute.equals("path")||attribute.equals("file"))
 		&&File.separatorChar!='/')
  			value=value.replace(File.separatorChar,'/');
 		}
  		
 	 	StringTokenizer st = new StringTokenizer(key,".");
  		Node mynode=null;
  		Node upnode=node;
 		String nk;
  		int count=0;
  		while(st.hasMoreTokens())
		{
			nk=st.nextToken();
			if (count==0)
 				mynode=getKeyNode(upnode,nk);
  			else
 				mynode=getKeyNode(upnode,nk,true);
 			count++;
  			if (mynode==null) {
  			try{
  				// New elements come from this document, so node must belong to it. When node is
  				// the Document and the first segment differs from the root's name, the append
  				// fails, is logged and stops the walk.
  				Element newnode=document.createElement(nk);
  				mynode=upnode.appendChild(newnode);
  			}
  			catch (DOMException e) {
  					System.out.println("ERR: set node="+nk+";upnode="+upnode+";..."+e.toString());
 			}
  		}
 			if (mynode==null)
 				break;
 			else
  				upnode=mynode;
 		}
  		if (mynode!=null
  			&&mynode.getNodeType()==Node.ELEMENT_NODE
  			&&attribute!=null
  			&&value!=null
  			)
  		{
  			try {
  				Attr attr=document.createAttribute(attribute);
  				attr.setValue(value);
  				((Element) mynode).setAttributeNode(attr);
  				flag=true;
 			}
  			catch (DOMException e) {
  				System.out.println("ERR:set node attribute="+value+"..."+e.toString());
 			}
  			
 		}

 		return flag;
	}
	
	
/**
 * Returns every child of upNode, text and comments included, or of the document when upNode is
 * null; null when there are none.
 */
public Node[] getSub(Node upNode)
{
	Node[] nodes=null;
	if (upNode==null) 
		upNode=document;
	NodeList nl=upNode.getChildNodes();
	if (nl!=null)
	{
		int len=nl.getLength();
		if (len>0)
		{
			nodes=new Node[len];
			for (int i=0;i<len;i++)
 				nodes[i]=nl.item(i);
		}
	}
	return nodes;
}


  /**
   * Writes a text dump of node's subtree, or of the document's when node is null. Each child gets
   * a block with its name, value, numeric and named type, namespace details, each attribute and an
   * end line, indented by level copies of spSep, and the method then recurses one level deeper.
   * Bytes use the platform default charset, and a failed write is logged while the walk goes on.
   */
  public void print(OutputStream out,Node node,int level,String spSep,String lineSep)
  {
  	Node[] nodes=getSub(node);
  	if (nodes!=null)
  	{
  		for (int i=0;i<nodes.length;i++)
 		{
  			if (nodes[i]!=null)
  			{
  				String sp="";
  				for (int j=0;j<level;j++)
  					sp=sp+spSep;
 		 		String s=sp;
  				s=s+"name="+nodes[i].getNodeName()+",value="+nodes[i].getNodeValue()+",type="+nodes[i].getNodeType()+"-";
  				switch (nodes[i].getNodeType())
  				{
  					case Node.ELEMENT_NODE:
  						s=s+"Element";
  						break;
  					case Node.ATTRIBUTE_NODE:
  						s=s+"Attribute";
  						break;
  					case Node.TEXT_NODE:
  						s=s+"Text";
  						break;
 					case Node.CDATA_SECTION_NODE: 	
  						s=s+"CDATASection";
  						break;	
 					case Node.ENTITY_REFERENCE_NODE:	
  						s=s+"EntityReference";
  						break;	
  					case Node.ENTITY_NODE:
  						s=s+"Entity";
 						break;
 					case Node.COMMENT_NODE: 	
  						s=s+"Comment";
  						break;
 					case Node.DOCUMENT_NODE:
  						s=s+"Document";
   						break;
 					case Node.DOCUMENT_TYPE_NODE: 	
  						s=s+"DocumentType";
  						break;
 					case Node.DOCUMENT_FRAGMENT_NODE:
  						s=s+"DocumentFragment";
   						break;
 					case Node.NOTATION_NODE:
  						s=s+"Notation";
   						break;
  					default:
  						s=s+"Unknown";
  				}
  				s=s+";localName="+nodes[i].getLocalName()+lineSep;
  				s=s+sp+"URI="+nodes[i].getNamespaceURI()+";Prefix="+nodes[i].getPrefix()+lineSep;
  			
  				NamedNodeMap nm=nodes[i].getAttributes(); 
 				if (nm!=null)
				{
					int nml=nm.getLength();
 					for (int k=0;k<nml;k++)
					{
						Node item=nm.item(k);
						s=s+sp+spSep+"item name="+item.getNodeName()+";value="+item.getNodeValue()+lineSep;
 					}
				}
 				
  				s=s+sp+"end "+nodes[i].getNodeName()+lineSep;
  				try {
  					out.write(s.getBytes());
  				}
  				catch (Exception e) {
  					System.out.println("ERR:write xml node-"+e.toString());
  				}
  				print(out,nodes[i],level+1,spSep,lineSep);
  			}
  		}
	}
}

	/**
	 * Returns the element child names under key, searched in the object for objectName, then in
	 * shorter dotted names, then in "default". For "a.b" with key present only under default, it
	 * tries a.b, then a, then default. Null when no level has the key.
	 */
	public Vector<String> getObjectProperties(String objectName,String key)
	{
		Vector<String> v=null;
		if (objectName==null||key==null) return v;
		String myName=objectName;
		Node myNode=null;
		while(myNode==null)
		{
			// getObjNode may already return the element of a shorter name, so the same element can
			// be tried again as myName shrinks.
			Node objectNode = getObjNode(myName);
			if (objectNode!=null)
				myNode = getNode(objectNode,key);
			if (myNode!=null)
		 		break;
		 	int loc=myName.lastIndexOf("."); 
	 		if (loc <= 0) break;
	 		myName=myName.substring(0,loc);
		 }
		// Skipped when trimming already reached "default", as happens for "default.x", because
		// that object was just tried.
		if (myNode==null&&!myName.equals("default"))
		{
			Node objectNode = getObjNode("default");
			if (objectNode!=null)
				myNode = getNode(objectNode,key);
		}
		v=getProperties(myNode);
		
		return v;
	}
	

	/**
	 * The wrapper is labelled milalin.object plus the requested name, even when getObjNode matched
	 * a shorter name.
	 */
	public PropertyNode getObjectNode(String objectName)
	{
		PropertyNode pnode=null;
		Node node=getObjNode(objectName);
		if (node!=null)
			pnode=new PropertyNode(node,"milalin.object."+objectName);
		return pnode;		
		
	}
	/**
	 * Looks among the children of milalin.object for an element named objectName. If none is
	 * found, it drops the last dotted part and tries again: "a.b.c", then "a.b", then "a". A hit
	 * is cached under the requested name until close(), so an element added later with a more
	 * specific name is not seen while a shorter match is cached.
	 */
	public Node getObjNode(String objectName) 
	{
			Node node=null;
 			if (objectName==null) return node;
			if (objectNodes!=null)
				node = objectNodes.get(objectName);
			if (node!=null)
				return node;
			// Misses are not cached, so each one rereads the children of milalin.object from the
			// document.
			Vector<Node> v=getPropertyNodes(document,"milalin.object");
 			if (v==null) return null;
            String newname=objectName;
			Enumeration<Node> e;
			
			
			while (true) {
				e = v.elements();
				while (e.hasMoreElements()) {
					node = e.nextElement();
  					if (node == null)
						continue;
					if (newname.equals(node.getNodeName())) {
						if (objectNodes == null)
							objectNodes = new Hashtable<String,Node>();
						objectNodes.put(objectName, node);
						return node;
					}
				}
		 		int loc=newname.lastIndexOf("."); 
		 		// loc <= 0 also stops the search at a name that begins with a dot.
		 		if (loc <= 0) 
		 			break;
 				newname=newname.substring(0,loc);
			}
  			return null;
	}

  /**
   * Reads an attribute of the object element itself, with the same fallback to shorter names and
   * then to "default". When only object a exists, getObjNode("a.b.c") already returns a, so a's
   * value is found on the first try.
   */
  public String getObjectAttribute(String objectName,String attribute)
  {
		String value=null;
		if (objectName==null||attribute==null)
			 return value;
		
		String myName=objectName;
		 while(value==null)
		 {
			Node objectNode = getObjNode(myName);
			if (objectNode!=null)
			value=getAttribute(objectNode,attribute);
			if (value!=null)
				break;
		 	int loc=myName.lastIndexOf("."); 
		 	if (loc <= 0) break;
		 	myName=myName.substring(0,loc);
		 }
		 if (value==null&&!myName.equals("default"))
		 {
				Node objectNode = getObjNode("default");
			 	if(objectNode!=null)
			 		value=getAttribute(objectNode,attribute);
		 }
	 	 return value;
  }
  
	/**
	 * Writes through set on the element that getObjNode returns, which may be a shorter-named
	 * object when objectName itself is absent. There is no "default" fallback, and the result is
	 * false when no object matches.
	 */
	public boolean setObjectNode(String objectName,String key,String attribute,String newValue)
   	{
 		  Node node=getObjNode(objectName);
 		  if (node==null)
 		    return false;
 		  return set(node,key,attribute,newValue);
  }
	

	/**
	 * Uses the same fallback as getObjectProperties, reading attribute of key under each object.
	 * The literal "null" becomes null only after the search ends, so a "null" at a more specific
	 * level stops the search and hides any value in "default".
	 */
	public String getObjectProperty(String objectName,String key,String attribute)
	{
  		String value=null;
		if (objectName==null||key==null||attribute==null)
		 	return value;
		String myName=objectName;
		while(value==null)
		{
			Node objectNode = getObjNode(myName);
			if (objectNode!=null)
				value=get(objectNode,key,attribute);
			if (value!=null)
			   break;
		 	int loc=myName.lastIndexOf("."); 
		 	if (loc <= 0) break;
		 	myName=myName.substring(0,loc);
		}
		if (value==null&&!myName.equals("default"))
		{
			Node objectNode = getObjNode("default");
			if (objectNode!=null)
				value=get(objectNode,key,attribute);
		}
		if (value!=null&&value.equals("null"))
			value=null;
		return value;
  }  
	  	  	
  	/**
  	 * Wraps the trimmed copy from createDocument in a new instance that is valid and has no file;
  	 * null when the path is missing.
  	 */
  	public XMLProperties createXMLProperties(String xmlpath,boolean includeSub)
	{
		XMLProperties xp=null;
		Document newdoc=createDocument(xmlpath,includeSub);
		if (newdoc!=null)
			xp=new XMLProperties(newdoc);
		return xp;
	}
 	
 	
	/**
	 * Copies the document and trims the copy down to the element at xmlpath and its ancestors;
	 * with includeSub false, the target's own children, text included, are removed too. At each
	 * level up to the Document, every non-element sibling and every differently named element is
	 * removed, while same-named siblings stay whole. For "milalin.object.a", the copy keeps root
	 * milalin, only object elements within it and only a elements within the matched object.
	 */
	public Document createDocument(String xmlpath,boolean includeSub)
 	{		
 		Document newdoc=getCopy(this.document);
 		if (newdoc!=null)
 		{
  			// The path is resolved in the copy, so the trimming never touches this.document.
  			Node myNode=getNode(newdoc,xmlpath);
  			if (myNode==null)
  				return null;
  			if (!includeSub)
  			{
	  			Node subnode;
	  			while ((subnode=myNode.getFirstChild())!=null)
	  				myNode.removeChild(subnode);
  			}
	  	
 			Node upNode;
 			while ((upNode=myNode.getParentNode())!=null)
  			{
   			NodeList nl=upNode.getChildNodes();
  			if (nl==null)
   				return newdoc;
  			int count=0;
  			// getChildNodes is live, so removing an item shifts the next one into position count;
  			// only a kept node advances the index.
  			while (count<nl.getLength())
  			{
  				Node nd=nl.item(count);
  				if (nd==null)
  				{
  					count++;
	  				continue;
	  			}
  				if (nd.getNodeType()!=Node.ELEMENT_NODE)
	  			{
  					upNode.removeChild(nd);
	  				continue;
	  			}
	  			if (!myNode.getNodeName().equals(nd.getNodeName()))
	  			{
  					upNode.removeChild(nd);
	  				continue;
	  			}  				
	  			count++;
  			}
  			myNode=upNode;
  			}
 		}
  		
  		return newdoc;
 	}
 	
 	
	/**
	 * Builds a new empty Document and deep-imports each top-level child of source into it. A null
	 * source or a builder failure gives null.
	 */
	public Document getCopy(Document source)
	 {
	 	Document target=null;
	 	if (source==null)
	 		return target;
	 	try {
		                DocumentBuilderFactory factory = 
		                                DocumentBuilderFactory.newInstance();
		                DocumentBuilder builder = factory.newDocumentBuilder();
		                target = builder.newDocument();
	 	}
	 	catch(ParserConfigurationException pce)
			{
			pce.printStackTrace();
		}
	 	if (target==null)
	 		return target;
	 	NodeList nl=source.getChildNodes();
	 	if (nl!=null)
	 	{
	 		for (int i=0;i<nl.getLength();i++)
	 		{
		 		Node subnode=nl.item(i);
		 		// DOM does not allow importing DocumentType nodes, so the doctype is left out of
		 		// the copy.
		 		if (subnode!=null&&subnode.getNodeType()!=Node.DOCUMENT_TYPE_NODE)
		 		{
					Node newnode = target.importNode(subnode,true);
					target.appendChild(newnode);
		 		}
		 	}
	 	}
	 	return target;
	}
  	
  	
  	  	  	 	/**
  	  	  	 	 * Accepts file names ending in .xml in any letter case, such as App.XML, and
  	  	  	 	 * ignores the directory argument.
  	  	  	 	 */
  	  	  	 	class XMLFilter implements FilenameFilter
{

	public boolean accept(File dir, String name)
	{
		String newname=name.toLowerCase();
		if (newname.endsWith(".xml"))
			return true;
		return false;
	}
}

}
