package net.milalin.remoting;

import net.sf.json.JSONObject;

/**
 * A Result that carries the records of one object, plus the caller's right on it.
 */
public class ObjectResult extends Result
	{
	public static final String JSON_RIGHT = "right";									//json field name for right
	public static final String JSON_RECORD = "record";									//json field name for record
	
	private String objectName;															//object name

	private String resourceVersion;														//object's resource version
	
	Record[] records;																	//records in this result

	int right;																			//right
	
	/**
	 * set object name
	 * @param objectName
	 */
	public void setObjectName(String objectName)
		{
		this.objectName = objectName;
		}
	

	/**
	 * get object name
	 * @return
	 */
	public String getObjectName()
		{
		return objectName;
		}
	
	
	public void setResourceVersion(String resourceVersion)
		{
		this.resourceVersion = resourceVersion;
		}
	
	
	public String getResourceVersion()
		{
		return resourceVersion;
		}
	
	
	
	/**
	 * get records
	 * @return
	 */
	public Record[] getRecords()
		{
		return records;
		}



	/**
	 * set records
	 * @param records
	 */
	public void setRecords(Record[] records)
		{
		this.records = records;
		}

	
	
	public int getRight()
		{
		return right;
		}
	


	public void setRight(int right)
		{
		this.right = right;
		}
	
	
	
	@Override
	public JSONObject toJSON()
		{
		JSONObject json = super.toJSON();
		
		if(json != null)
			{
			// The right value is hidden from login clients. Records are serialised with the same
			// client flag.
			if(!isLoginClient())
				{
				json.put(JSON_RIGHT, ""+getRight());						//write right
				}
			
			Record[] records = getRecords();									//read records
			
			if(records != null)
				{
				if(records.length > 0)
					{
					for (Record record : records)
						{
						if(record != null)
							{
							JSONObject obj = record.toJSON(isLoginClient());

							if(obj != null)
								{
								// accumulate stores a single record as one object under "record",
								// and two or more as an array.
								json.accumulate(JSON_RECORD, obj);
								}
							}
						}
					}
				}
			}
		
		return json;
		}
	}
