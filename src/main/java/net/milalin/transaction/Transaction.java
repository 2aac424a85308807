/*
 * Represents a transaction record stored as a StringHash. setInfo parses each string field into
 * typed members and getInfo writes them back over the map the superclass builds, with the same
 * keys, so the two round-trip. The owner user and the related object are resolved lazily through
 * Host and cached until their ids change. The related object is built by reflection from its
 * object definition's structure class. _getRight grants access from the read scope, consulting the
 * related object's rights for the object scopes. getInformUsers merges this record's and the
 * related object's notification users and blanks duplicates.
 */
package net.milalin.transaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.milalin.classification.ObjectCatalog;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.Right;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

//问题：回答不考虑可见权限。
public class Transaction extends ObjectStructure
{
	/**
	 * Object name passed to host.getObject by GetTransaction and returned by getObjectName, so
	 * both refer to the same stored collection.
	 */
	public static final String OBJECT = "Transaction";

	//------------------------------FIELD CONST-------------------------------------
	public static final String FIELD_ID                   = "transaction_id";
	public static final String FIELD_CODE                 = "transaction_code";
	public static final String FIELD_NAME                 = "transaction_name";

	public static final String FIELD_TYPE                 = "transaction_type";
	//------类别
	public static final int TYPE_QUESTION = 0x0010; //transaction
	/**
	 * Type codes are matched by exact equality in the isXxxType methods, not as bit masks:
	 * TYPE_REPORT (0x0041) shares the 0x0040 bit with TYPE_COMPLAINT, yet isComplaintType returns
	 * false for it.
	 */
	public static final int TYPE_WORKSHEET= 0x0020; //transaction
	public static final int TYPE_COMPLAINT= 0x0040; //transaction
	public static final int TYPE_REPORT   = 0x0041; //transaction
	public static final int TYPE_CONSULT  = 0x0080; //transaction
	public static final int TYPE_SUGGESTION = 0x0081; //transaction

	public static final String FIELD_TAGS                 = "transaction_tags";
	public static final String FIELD_CATALOG              = "transaction_catalog";
	public static final String FIELD_SUMMARY              = "transaction_summary";
	public static final String FIELD_LENGTH               = "transaction_length";
	public static final String FIELD_MIME                 = "transaction_mime";
	public static final String FIELD_PATH                 = "transaction_path";
	public static final String FIELD_BLOB                 = "transaction_blob";
	public static final String FIELD_OWNER                = "transaction_owner";

	public static final String FIELD_STATUS               = "transaction_status";
	//------状态
	public static final int STATUS_STOP       = -1; //transaction   终止
	/**
	 * isStopStatus, isCensorStatus and isSolveStatus each test for one of these three values by
	 * equality, so a status outside them makes all three false.
	 */
	public static final int STATUS_APPLAY     = 0; //transaction   创建
	public static final int STATUS_RELEASE    = 1; //transaction   解决 成立就终结

	public static final String FIELD_START                 = "transaction_start";
	public static final String FIELD_END                   = "transaction_end";
	public static final String FIELD_LATEST_TIME = "transaction_latestTime";

	public static final String FIELD_READ                 = "transaction_read";
	//------可见范围
	public static final int READ_SYSTEM          = 0x0000; //transaction
	/**
	 * Read scopes are compared by equality in the isXxxRead methods. In _getRight, READ_USER and
	 * READ_ANONYMOUS grant a normal user access outright, the three object scopes depend on the
	 * related object, and READ_SYSTEM grants nothing.
	 */
	public static final int READ_OBJECTADMIN     = 0x0001; //transaction
	public static final int READ_OBJECTEDIT      = 0x0002; //transaction
	public static final int READ_OBJECTREAD      = 0x0004; //transaction
	public static final int READ_USER            = 0x0010; //transaction
	public static final int READ_ANONYMOUS       = 0x0040; //transaction

	public static final String FIELD_ANSWER               = "transaction_answer";
	//------可回答范围
	public static final int ANSWER_SYSTEM          = 0x0000; //transaction
	/**
	 * Same values as the read scopes, tested only by the isXxxAnswer methods; _getRight does not
	 * look at the answer scope.
	 */
	public static final int ANSWER_OBJECTADMIN     = 0x0001; //transaction
	public static final int ANSWER_OBJECTEDIT      = 0x0002; //transaction
	public static final int ANSWER_OBJECTREAD      = 0x0004; //transaction
	public static final int ANSWER_USER            = 0x0010; //transaction
	public static final int ANSWER_ANONYMOUS       = 0x0040; //transaction

	public static final String FIELD_OBJECTNAME           = "transaction_objectName";
	public static final String FIELD_OBJECTID             = "transaction_objectId";

	public static final String FIELD_ANSWER_COUNT         = "transaction_answerCount";
	public static final String FIELD_EVALUATE = "transaction_evaluate";
	public static final String FIELD_CONTENT              = "transaction_content";

	//------------------------------------------------------------------------------

	//---------------------------------Data-----------------------------------------

	private int type;
	private String tags;
	/**
	 * setCatalogId resets the cached catalog below, so a cached entry never outlives the id it was
	 * loaded for.
	 */
	private long catalogId;
	private ObjectCatalog catalog;
	private String summary;
	private long length;
	private String mime;
	private String path;
	/**
	 * Id of the owning user; owner caches the User that getOwner loads for it and is cleared
	 * whenever the id changes.
	 */
	private long ownerId;
	private User owner;

	private int status;
	private long start;
	private long end;
	private long latestTime;

	private int read;
	private int answer;

	/**
	 * The name and id together locate the related record; relativeObject caches what
	 * getRelativeObject builds from them and is reset when either setter runs.
	 */
	private String  relativeObjectName;
	private long    relativeObjectId;
	private ObjectStructure relativeObject;

	private int answerCount;
	private int evaluate;
	//------------------------------------------------------------------------------

	public Transaction(StringHash info)
	{
		super(info);
	}

	public void setInfo(StringHash info)
	{
		// The superclass handles its own keys first; the block below then fills only the
		// transaction-specific members. A null info leaves every member as it was.
		super.setInfo(info);

		if(info!=null)
		{
			// Numeric fields arrive as strings and are converted through DataUtility, while string
			// fields are stored as given.
			setType     (DataUtility.StringToInt(info.get(FIELD_TYPE)));
			setTags     (info.get(FIELD_TAGS));
			setCatalogId(DataUtility.StringToLong(info.get(FIELD_CATALOG)));
			setSummary  (info.get(FIELD_SUMMARY));
			setLength   (DataUtility.StringToLong(info.get(FIELD_LENGTH)));
			setMime     (info.get(FIELD_MIME));
			setPath     (info.get(FIELD_PATH));
			setOwnerId  (DataUtility.StringToLong(info.get(FIELD_OWNER)));
			setStatus   (DataUtility.StringToInt(info.get(FIELD_STATUS)));
			setStart    (DataUtility.StringToLong(info.get(FIELD_START)));
			setEnd      (DataUtility.StringToLong(info.get(FIELD_END)));
			setLatestTime(DataUtility.StringToLong(info.get(FIELD_LATEST_TIME)));
			setRead     (DataUtility.StringToInt(info.get(FIELD_READ)));
			setAnswer   (DataUtility.StringToInt(info.get(FIELD_ANSWER)));

			setRelativeObjectName(info.get(FIELD_OBJECTNAME));
			setRelativeObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));

			setAnswerCount(DataUtility.StringToInt(info.get(FIELD_ANSWER_COUNT)));
			setEvaluate(DataUtility.StringToInt(info.get(FIELD_EVALUATE)));
		}
	}
	public StringHash getInfo()
	{
		// Builds on the superclass map rather than a new one, so the base keys and the transaction
		// keys share one StringHash. If the superclass returns null, null is returned and nothing
		// is added.
		StringHash info=super.getInfo();
		if(info!=null)
		{
			info.put(FIELD_TYPE,getType());
			info.put(FIELD_TAGS,getTags());
			info.put(FIELD_CATALOG,getCatalogId());
			info.put(FIELD_SUMMARY,getSummary());
			info.put(FIELD_LENGTH,getLength());
			info.put(FIELD_MIME,getMime());
			info.put(FIELD_PATH,getPath());
			info.put(FIELD_OWNER,getOwnerId());
			info.put(FIELD_STATUS,getStatus());
			info.put(FIELD_START,getStart());
			info.put(FIELD_END,getEnd());
			info.put(FIELD_LATEST_TIME,getLatestTime());
			info.put(FIELD_READ,getRead());
			info.put(FIELD_ANSWER,getAnswer());

			// The related object is stored only by name and id; the cached instance is not
			// serialized and is rebuilt on demand after setInfo.
			info.put(FIELD_OBJECTNAME, getRelativeObjectName());
			info.put(FIELD_OBJECTID, getRelativeObjectId());

			info.put(FIELD_ANSWER_COUNT, getAnswerCount());
			info.put(FIELD_EVALUATE, getEvaluate());
		}
		return info;
	}

	//---------------------------Transaction Fields---------------------------------

	//------类别
	public void setType(int type)
	{
		this.type=type;
	}
	public int getType()
	{
		return type;
	}

	public boolean isQuestionType()
	{
		return (getType()==TYPE_QUESTION);
	}
	public boolean isWorksheetType()
	{
		return (getType()==TYPE_WORKSHEET);
	}
	public boolean isComplaintType()
	{
		return (getType()==TYPE_COMPLAINT);
	}
	public boolean isReportType()
	{
		return (getType()==TYPE_REPORT);
	}
	public boolean isConsultType()
	{
		return (getType()==TYPE_CONSULT);
	}
	public boolean isSuggestionType()
	{
		return (getType()==TYPE_SUGGESTION);
	}
	//------标签
	public void setTags(String tags)
	{
		this.tags=tags;
	}
	public String getTags()
	{
		return tags;
	}
	//------分类
	public void setCatalogId(long catalogId)
	{
		this.catalogId=catalogId;
		// Clearing the cache makes the next catalog lookup reflect the new id.
		catalog=null;
	}
	public long getCatalogId()
	{
		return catalogId;
	}
	public ObjectCatalog getCatalog(Host host)
	{
		return catalog;
	}
	//------概要
	public void setSummary(String summary)
	{
		this.summary=summary;
	}
	public String getSummary()
	{
		return summary;
	}
	//------长度 （文件大小）
	public long getLength()
	{
		return length;
	}
	public void setLength(long length)
	{
		this.length=length;
	}
	//------格式
	public String getMime()
	{
		return mime;
	}
	public void setMime(String mime)
	{
		this.mime=mime;
	}
	//------路径
	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path=path;
	}
	//------持有人
	public void setOwnerId(long ownerId)
	{
		this.ownerId=ownerId;
		// Dropping the cached User forces getOwner to look up the new id on its next call.
		owner=null;
	}
	public long getOwnerId()
	{
		return ownerId;
	}
	public User getOwner(Host host)
	{
		// Lazy lookup: the first call with a host fills the cache. If User.GetUser yields null,
		// nothing is cached and the lookup is repeated on the following call.
		if(owner==null)
		{
			owner=User.GetUser(host,getOwnerId());
		}
		return owner;
	}

	//------状态
	public void setStatus(int status)
	{
		this.status=status;
	}
	public int getStatus()
	{
		return status;
	}
	public boolean isStopStatus()
	{
		return (getStatus()==STATUS_STOP);
	}	
	public boolean isCensorStatus()
	{
		return (getStatus()==STATUS_APPLAY);
	}
	public boolean isSolveStatus()
	{
		return (getStatus()==STATUS_RELEASE);
	}
	//------开始时间
	public void setStart(long start)
	{
		this.start=start;
	}
	public long getStart()
	{
		return start;
	}
	//------结束时间
	public void setEnd(long end)
	{
		this.end=end;
	}
	public long getEnd()
	{
		return end;
	}
	//------更新时间
	public void setLatestTime(long latestTime)
	{
		this.latestTime=latestTime;
	}
	public long getLatestTime()
	{
		return latestTime;
	}
	//------可见范围
	public void setRead(int read)
	{
		this.read=read;
	}
	public int getRead()
	{
		return read;
	}

	public boolean isSystemRead()
	{
		return (getRead()==READ_SYSTEM);
	}
	
	public boolean isObjectAdminRead()
	{
		return (getRead()==READ_OBJECTADMIN);
	}

	public boolean isObjectEditRead()
	{
		return (getRead()==READ_OBJECTEDIT);
	}

	public boolean isObjectReadRead()
	{
		return (getRead()==READ_OBJECTREAD);
	}

	public boolean isUserRead()
	{
		return (getRead()==READ_USER);
	}
	public boolean isAnonymousRead()
	{
		return (getRead()==READ_ANONYMOUS);
	}
	//------可回答范围
	public void setAnswer(int answer)
	{
		this.answer=answer;
	}
	public int getAnswer()
	{
		return answer;
	}

	public boolean isSystemAnswer()
	{
		return (getAnswer()==ANSWER_SYSTEM);
	}
	
	public boolean isObjectAdminAnswer()
	{
		return (getAnswer()==ANSWER_OBJECTADMIN);
	}
	
	public boolean isObjectEditAnswer()
	{
		return (getAnswer()==ANSWER_OBJECTEDIT);
	}

	public boolean isObjectReadAnswer()
	{
		return (getAnswer()==ANSWER_OBJECTREAD);
	}

	public boolean isUserAnswer()
	{
		return (getAnswer()==ANSWER_USER);
	}
	public boolean isAnonymousAnswer()
	{
		return (getAnswer()==ANSWER_ANONYMOUS);
	}
	//------关联对象名称
	public void setRelativeObjectName(String objectName)
	{
		relativeObjectName=objectName;
		// The cache depends on both name and id, so changing either one invalidates it.
		relativeObject=null;
	}
	public String getRelativeObjectName()
	{
		return relativeObjectName;
	}
	//------关联对象ID
	public void setRelativeObjectId(long objectId)
	{
		relativeObjectId=objectId;
		relativeObject=null;
	}
	public long getRelativeObjectId()
	{
		return relativeObjectId;
	}
	//------关联对象实体
	public ObjectStructure getRelativeObject(Host host)
	{
		// Builds the related object only on a cache miss. A failed build leaves the cache null, so
		// the whole lookup runs again on the next call.
		if(relativeObject==null)
		{
			String rObjName=getRelativeObjectName();
			long   rObjId  =getRelativeObjectId();
			// A null or empty name, or an id of zero or below, skips the lookup and yields null.
			if((rObjName!=null)&&(!rObjName.isEmpty())&&(rObjId>0))
			{
				TObject tobject=host.getObject(rObjName);
				StringHash info=null;
				if(tobject!=null)
					info=host.getInfo(tobject,rObjId);
				if(info!=null)
				{
					try
					{
						 //根据对象名称，查找sstructureClass
						Class<?> clazz=Class.forName(tobject.getStructureClass());
						// Public constructors are scanned for one taking exactly a single
						// StringHash, matched by its fully qualified class name. The first match
						// is used to build the instance from the loaded info.
						Constructor[] cons=clazz.getConstructors();
						 //创建实例，同时创建子类
						for(int i=0;i<cons.length;i++)
						{
							Class[] paras = cons[i].getParameterTypes();
							if((paras.length==1)&&(paras[0].getName().equals("net.milalin.util.StringHash")))
							{
								//创建对象
								relativeObject=(ObjectStructure)cons[i].newInstance(info);
								if(relativeObject==null)
									continue;
								break;
							}
						}
					}
					catch(final Exception e)
					{
						// Any failure (unknown class, instantiation error, failed cast) is
						// swallowed and the method returns null.
						relativeObject=null;
					}
				}
			}
		}
		return relativeObject;
	}
	//------回答次数
	public void setAnswerCount(int answerCount)
	{
		this.answerCount=answerCount;
	}
	public int  getAnswerCount()
	{
		return answerCount;
	}
	//------评价
	public void setEvaluate(int evaluate)
	{
		this.evaluate=evaluate;
	}
	public int  getEvaluate()
	{
		return evaluate;
	}

	//------------------------------------------------------------------------------

	//---------------------------protected function-------------------------------

	//-----------------------------GetRight--------------------------------------------

	protected int _getRight(Host host, User user)
	{
		// Returns either 0 or the value 34, with nothing in between. A normal user gets 34 from a
		// user or anonymous read scope. For an object scope, the related object must load and the
		// rights it reports must pass the matching Right check. A user that is null or not normal
		// gets 34 only under the anonymous scope.
		int right = 0;

		// For a normal user, the user scope, the anonymous scope and the three related-object scopes
		// can grant the right. For the object scopes, the related object must load and the user must hold the
		// matching right on it.
		if(user != null && user.isNormalUser(host))
		{
			//针对用户发言
			if(isUserRead() || isAnonymousRead())
				right = 34;
			else
			{
				//针对关联对象发言
				ObjectStructure objectStructure = getRelativeObject(host);
				if(objectStructure!=null)
				{
					// Rights on the related object come from that object's own getRight, so its
					// rules decide access to this transaction under the object scopes.
					int r=objectStructure.getRight(host);
	
					if(isObjectAdminRead())
					{
						if(Right.IsCanAdmin(r))
							right=34;
					}
					else if(isObjectEditRead())
					{
						if(Right.IsCanWrite(r))
							right=34;
					}
					else if(isObjectReadRead())
					{
						if(Right.IsCanRead(r))
							right=34;
					}
				}
			}
		}
		//针对匿名发言
		else if(isAnonymousRead())
		{
			// Reached for a null user or one that isNormalUser rejects. The object scopes never
			// apply on this path.
			right=34;
		}
		return right;
	}

	public User[] getInformUsers(Host host)
	{
		// The merged list is cached in the inherited informUsers field, so it is computed once. It
		// is computed only when the host is present and alive; otherwise the current cached value,
		// possibly null, is returned.
		if(informUsers==null && host!=null && host.isAlive())
		{
			User[] myInforms = super.getInformUsers(host);
			User[] objInforms = null;

			// The id check here is against zero, while getRelativeObject needs a positive id, so a
			// negative id reaches the lookup on this path.
			if(getRelativeObjectName() != null && getRelativeObjectId() != 0)
			{
				TObject tobject = host.getObject(getRelativeObjectName());
				if(tobject!=null)
				{
					StringHash info=host.getInfo(tobject,getRelativeObjectId());
					if(info!=null)
					{
						Class<?> tclass  = null;
						try
						{
							// Unlike getRelativeObject, this path reports each reflection failure
							// through host.backgroundMessage and continues with no related users
							// instead of failing the whole method.
							tclass = Class.forName(tobject.getStructureClass());
						}
						catch (ClassNotFoundException e)
						{
							StringBuilder error = new StringBuilder();
							error.append("Cound not find structure for object:").append(getRelativeObjectName());
							error.append(" - \r\n");
							if(e != null)
								error.append(e.getMessage());
							host.backgroundMessage(3,error.toString(),0);
						}
						if(tclass!=null)
						{
							Constructor<?> constructor = null;
							try
							{
								// Looks up the public constructor taking exactly StringHash, the
								// same one getRelativeObject finds by scanning.
								constructor = tclass.getConstructor(StringHash.class);
							}
							catch (NoSuchMethodException e)
							{
								StringBuilder error = new StringBuilder();
								error.append("NoSuchMethodException when get constructor[net.milalin.object.ObjectStructure] - ");
								if (e != null)
									error.append(e.getMessage());
								host.backgroundMessage(4, error.toString(), 1);
							}
							if(constructor!=null)
							{
								ObjectStructure objstructure = null;
								try
								{
									objstructure = (ObjectStructure)constructor.newInstance(info);
								}
								catch (InvocationTargetException | IllegalAccessException | InstantiationException e)
								{
									StringBuilder error = new StringBuilder();
									error.append("Exception when constructor get new Instance[net.milalin.object.ObjectStructrue] - ");
									if (e != null)
										error.append(e.getMessage());
									host.backgroundMessage(4, error.toString(), 1);
								}
								// Uses the related object's own getInformUsers, so its
								// notification list, and anything it merges in turn, is included.
								if(objstructure!=null)
									objInforms = objstructure.getInformUsers(host);
							}
						}
					}
				}
			}
			// Joins this record's users with the related object's users; either part may be null
			// when it could not be obtained.
			informUsers = (User[])DataUtility.PlusArray(myInforms, objInforms, User.class);
			if (informUsers != null)
			{
				// Removes duplicates in place while keeping the array length. Each slot is
				// compared with every earlier slot and blanked on an id match, so the first
				// occurrence survives and later copies become null. For example, ids [5, 7, 5]
				// become [5, 7, null]. Callers must expect null entries.
				for(int i=informUsers.length-1;i>=0;i--)
				{
					for(int j=i-1;j>=0;j--)
					{
						if(informUsers[i].getId()==informUsers[j].getId())
						{
							informUsers[i] = null;
							break;
						}
					}
				}
			}
		}
		return informUsers;
	}

	//------------------------------------------------------------------------------

	//---------------------Basic Function-------------------------------------------

	public static Transaction GetTransaction(Host host, long transactionId)
	{
		// Returns null for a missing or dead host, an id of 0, an unknown object definition, or a
		// record that the host cannot load.
		if((host!=null)&&(host.isAlive())&&(transactionId!=0))
		{
			//获取集合
			TObject tobject=host.getObject(OBJECT);
			if(tobject==null)
				return null;

			Transaction transaction=null;
			StringHash info=host.getInfo(tobject,transactionId);
			if(info!=null)
				transaction=new Transaction(info);
			return transaction;
		}
		return null;
	}

	//------------------------------------------------------------------------------

	//添加、删除、修改、查询在超类中，父类对抽象函数实现。

	public String getObjectName()
	{
		// Supplies the collection name the superclass uses for its add, delete, update and query
		// operations.
		return Transaction.OBJECT;
	}

}
