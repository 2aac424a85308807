/*
 * Record holds one record's id, name and icon, its fields and blob references, and sub-records and
 * sub-values keyed by object name, and converts all of this to and from net.sf.json objects.
 * toJSON writes id, name, icon and one entry per field under that field's name. Only when client
 * is false does it add blobs, "<objName>-record" entries and "<objName>-value" entries. Repeated
 * keys are accumulated, so several items under one key become a JSON array. setInfo routes each
 * key by exact name or by suffix and recurses into nested records, so its suffixes must match the
 * ones toJSON writes.
 */
package net.milalin.remoting;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.milalin.object.JSONAvailable;
import net.milalin.util.DataUtility;

public class Record implements JSONAvailable
	{
	public static final String JSON_ID = "id";												//json field name for id
	public static final String JSON_NAME = "name";											//json field name for name
	public static final String JSON_ICON = "icon";											//json field name for icon
	public static final String JSON_BLOB = "blob";											//json field name for blob

	long id;																				//record's id
	
	String name;																			//record's name
	
	String icon;
	
	/**
	 * Each field is written under its own name rather than under a fixed key, and setInfo rebuilds
	 * fields from whatever keys it does not otherwise recognise.
	 */
	Field[] fields;																			//fields
	
	Blob[] blobs;																			//blob references
	
	/**
	 * Each entry is written as "<key>-record", and setInfo gets the key back by stripping that
	 * suffix.
	 */
	Hashtable<String, Record[]> subRecords;													//objectName, sub record references (multiple objects)

	Hashtable<String, String> subValues;													//objectName, values (multiple values)

	
	/**
	 * get id
	 * @return
	 */
	public long getId()
		{
		return id;
		}
	
	
	
	/**
	 * set id
	 * @param id
	 */
	public void setId(long id)
		{
		this.id = id;
		}
	
	
	
	/**
	 * setInfo calls this when the id arrives as text, which is how toJSON always writes it.
	 */
	public void setId(String id)
		{
		this.id = DataUtility.StringToLong(id);
		}
	
	
	
	/**
	 * get name
	 * @return
	 */
	public String getName()
		{
		return name;
		}



	/**
	 * set name
	 * @param name
	 */
	public void setName(String name)
		{
		this.name = name;
		}

	
	
	public String getIcon()
		{
		return icon;
		}
	

	public void setIcon(String icon)
		{
		this.icon = icon;
		}



	/**
	 * get fields
	 * @return
	 */
	public Field[] getFields()
		{
		return fields;
		}
	
	
	
	/**
	 * set fields
	 * @param fields
	 */
	public void setFields(Field[] fields)
		{
		this.fields = fields;
		}
	

	
	/**
	 * get blobs
	 * @return
	 */
	public Blob[] getBlobs()
		{
		return blobs;
		}



	/**
	 * set blobs
	 * @param blobs
	 */
	public void setBlobs(Blob[] blobs)
		{
		this.blobs = blobs;
		}
	
	
	
	/**
	 * get sub records
	 * @return
	 */
	public Hashtable<String, Record[]> getSubRecords()
		{
		return subRecords;
		}
	
	
	
	/**
	 * set sub records
	 * @param subRecords
	 */
	public void setSubRecords(Hashtable<String, Record[]> subRecords)
		{
		this.subRecords = subRecords;
		}
	
	
	
	/**
	 * get sub records of an object type
	 * @param objName
	 * @return
	 */
	public Record[] getSubRecords(String objName)
		{
		// A null result means that no map has been set, that objName is null, or that the map has
		// no entry for that name.
		if(subRecords != null && objName != null)
			{
			return subRecords.get(objName);
			}
		
		return null;
		}
	
	

	/**
	 * get sub value
	 * @return
	 */
	public Hashtable<String, String> getSubValues()
		{
		return subValues;
		}
	
	
	
	/**
	 * set sub value
	 * @param subValues
	 */
	public void setSubValues(Hashtable<String, String> subValues)
		{
		this.subValues = subValues;
		}
	

	/**
	 * get subvalue by object name
	 * @return
	 */
	public String getSubValue(String objName)
		{
		if(subValues != null && objName != null)
			{
			return subValues.get(objName);
			}
		
		return null;
		}


	@Override
	public JSONObject toJSON(boolean client)
		{
		JSONObject json = new JSONObject();
		
		// The id is written as a string, for example "42", so setInfo reads it back through
		// setId(String).
		json.put(JSON_ID, ""+getId());													//write record id
		
		json.put(JSON_NAME, getName());													//write record name
		
		json.put(JSON_ICON, getIcon());													//write icon
		
		Field[] fields = getFields();
		
		if(fields != null)
			{
			if(fields.length > 0)
				{
				for (Field field : fields)
					{
					if(field != null)
						{
						String fieldName = field.getName();
						
						// A null or empty name becomes the key " ". setInfo skips only empty keys,
						// so a field stored under " " still reaches the field branch on read.
						if(fieldName == null || fieldName.isEmpty())
							{
							fieldName = " ";
							}
						
						JSONObject obj = field.toJSON(client);
						
						if(obj != null)
							{
							// The first field with a given name is stored as an object and a
							// second one turns the entry into an array. setInfo rebuilds fields
							// only from object values, so same-named fields are not read back as
							// fields.
							json.accumulate(fieldName, obj);
							}
						}
					}
				}
			}
		
		// Blobs, sub-records and sub-values appear only in non-client output.
		if(!client)
			{
			Blob[] blobs = getBlobs();
			
			if(blobs != null)
				{
				if(blobs.length > 0)
					{
					for (Blob blob : blobs)
						{
						if(blob != null)
							{
							json.accumulate(JSON_BLOB, blob.toJSON(client));
							}
						}
					}
				}
			
			Hashtable<String, Record[]> subRecords = getSubRecords();
			
			if(subRecords != null)
				{
				if(subRecords.size() > 0)
					{
					Iterator<Map.Entry<String, Record[]>> iterator = subRecords.entrySet().iterator();
					
					if(iterator != null)
						{
						while(iterator.hasNext())
							{
							Map.Entry<String, Record[]> entry = iterator.next();
		
							String objName = entry.getKey();
		
							Record[] records = entry.getValue();
							
							if(records != null)
								{
								if(records.length > 0)
									{
									for(int i = 0; i < records.length; i++)
										{
										if(records[i] != null)
											{
											JSONObject obj = records[i].toJSON(client);
											
											if(obj != null)
												{
												// For example, key "order" with two records produces
												// "order-record": [{...}, {...}], and a single
												// record produces a plain object.
												json.accumulate(objName + "-record", obj);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			
			Hashtable<String, String> subValues = getSubValues();
			
			if(subValues != null)
				{
				if(subValues.size() > 0)
					{
					Iterator<Map.Entry<String, String>> iterator = subValues.entrySet().iterator();
					
					if(iterator != null)
						{
						while(iterator.hasNext())
							{
							Map.Entry<String, String> entry = iterator.next();
		
							String objName = entry.getKey();
		
							String value = entry.getValue();
							
							if(value != null)
								{
								// Null and empty sub-values are left out, so after a round trip
								// setInfo has no entry for them.
								if(!value.isEmpty())
									{
									json.accumulate(objName + "-value", "" + value);
									}
								}
							}
						}
					}
				}
			}
		
		return json;
		}

	
	@Override
	public void setInfo(JSONObject json)
		{
		if(json == null)
			{
			return;
			}
		
		// Everything is reset before the keys are read, so a key that is missing leaves its
		// default and not the old value. The sub maps are replaced with fresh empty tables, so
		// after a non-null json they are never null.
		setId(0);
		
		setName(null);
		
		setFields(null);
		
		setIcon(null);
		
		setBlobs(null);
		
		this.subRecords = new Hashtable<String, Record[]>();
		
		this.subValues = new Hashtable<String, String>();
		
		ArrayList<Field> fs = new ArrayList<Field>();
		
		Iterator<Map.Entry<String, Object>> iterator = json.entrySet().iterator();
		
		while(iterator.hasNext())
			{
			Map.Entry<String, Object> entry = iterator.next();

			String key = entry.getKey();
			
			Object val = entry.getValue();
			
			// Entries with a null or empty key, or with a null value, are ignored.
			if(key != null && !key.isEmpty() && val != null)
				{
				if(key.equals(JSON_ID))
					{
					// Only a Long or String id is taken; any other value type leaves id at 0.
					if(val instanceof Long)
						{
						setId(((Long)val).longValue());
						}
					else
					if(val instanceof String)
						{
						setId((String)val);
						}
					}
				else
				if(key.equals(JSON_NAME))
					{
					if(val instanceof String)
						{
						setName((String)val);
						}
					}
				else
                if(key.equals(JSON_ICON))
                	{
                	if(val instanceof String)
                		{
                		setIcon((String)val);
                		}
                	}
				else
				if(key.equals(JSON_BLOB))
					{
					// A single blob arrives as an object and several arrive as an array, because
					// toJSON accumulates them; both shapes are handled.
					if(val instanceof JSONObject)
						{
						this.blobs = new Blob[1];
						
						this.blobs[0] = new Blob();
						
						this.blobs[0].setInfo((JSONObject )val);
						}
					else
					if(val instanceof JSONArray)
						{
						JSONArray array = (JSONArray)val;
						
						int len = array.size();
						
						this.blobs = new Blob[len];
						
						for(int i = 0; i < len; i++)
							{
							Object obj = array.get(i);
							
							// An element that is null or not an object leaves a null slot, so the
							// array length still matches the JSON array size.
							if(obj != null)
								{
								if(obj instanceof JSONObject)
									{
									this.blobs[i] = new Blob();
									
									this.blobs[i].setInfo((JSONObject)obj);
									}
								}
							}
						}
					}
				else
				if(key.endsWith("-record"))
					{
					// The number 7 is the length of "-record", so "order-record" gives the name
					// "order".
					String objName = key.substring(0, key.length() - 7);

					Record[] records = null;
					
					if(val instanceof JSONObject)
						{
						records = new Record[1];
						
						records[0] = new Record();
						
						records[0].setInfo((JSONObject)val);
						}
					else
					if(val instanceof JSONArray)
						{
						JSONArray array = (JSONArray)val;
						
						int len = array.size();
						
						records = new Record[len];
						
						for(int i = 0; i < len; i++)
							{
							Object obj = array.get(i);
							
							if(obj != null)
								{
								if(obj instanceof JSONObject)
									{
									records[i] = new Record();
									
									records[i].setInfo((JSONObject)obj);
									}
								}
							}
						}
					
					// records stays null when the value is neither an object nor an array, and
					// then no entry is added.
					if(records != null)
						{
						this.subRecords.put(objName, records);
						}
					}
				else
				if(key.endsWith("-value"))
					{
					// The number 6 is the length of "-value", so "total-value" gives the name
					// "total". Only string values are kept.
					String objName = key.substring(0, key.length() - 6);
					
					if(val instanceof String)
						{
						this.subValues.put(objName, (String)val);
						}
					}
				else
					{
					//any other object entry is a field
					if(val instanceof JSONObject)
						{
						// Any key not matched above whose value is an object becomes a field;
						// values of other types are dropped.
						Field field = new Field();
						
						field.setInfo((JSONObject)val);
						
						fs.add(field);
						}
					}
				}
			}
		
		// When no fields were found, fields stays null rather than becoming an empty array.
		if(!fs.isEmpty())
			{
			setFields(fs.toArray(new Field[fs.size()]));
			}
		}
	}
