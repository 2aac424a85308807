package net.milalin.database;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.Relation;
import net.milalin.util.StringHash;

public class Condition
{
	Vector<Relation> relations;

	// Condition
	public static final String S_AND = " AND ";
	public static final String S_OR = " OR ";
	// ESCAPE-字符
	public static final char QUOTATION = '\'';

	// 關系運算 relationOperate
	public static final int RE_EQUAL = 0;
	public static final int RE_NOEQUAL = 10;
	public static final int RE_GREAT = 1;
	public static final int RE_LESS = -1;
	public static final int RE_GREATEQUAL = 2;
	public static final int RE_LESSEQUAL = -2;
	// Like
	public static final int RE_LIKE = 9;
	public static final int RE_NOTLIKE = 11;

	public static final String S_LIKE = " LIKE ";
	public static final String S_NOTLIKE = " NOT LIKE ";

	StringBuilder command = new StringBuilder(); // where command
	Vector<String> values; // values
	// select field value(", "分隔)
	String select;
	// order=null表示無order,否則為order,",“分隔
	String order;
	// true-Desc(由大到小)，false-asc(由小到大)
	boolean desc = false;
	// 0-表示全部
	int count = 0;
	int skip;
	String groupbyCommand;
	String havingCommand;

	// condition
	StringHash andEqualCondition;

	public String getGroupbyCommand()
	{
		return groupbyCommand;
	}

	public void setGroupbyCommand(String groupbyCommand)
	{
		this.groupbyCommand = groupbyCommand;
	}

	public String getHavingCommand()
	{
		return havingCommand;
	}

	public void setHavingCommand(String havingCommand)
	{
		this.havingCommand = havingCommand;
	}

	/**
	 * constructor
	 */
	public Condition()
	{
		values = new Vector<String>();
		relations = new Vector<Relation>();
		skip = 0;
	}

	/**
	 * get a new condition with the same vaue
	 * 
	 * @return -- a copy value of the condition
	 */
	public Condition getCopy()
	{
		Condition nc = new Condition();
		nc.setCommand(new StringBuilder(this.getCommand()));
		nc.setValues((Vector<String>) this.getValues().clone());
		nc.setRelations((Vector<Relation>) this.getRelations().clone());
		nc.setCount(this.getCount());
		nc.setSkip(this.getSkip());
		nc.setDesc(this.getDesc());
		nc.setOrder(this.getOrder());
		nc.setSelect(this.getSelect());
		nc.setGroupbyCommand(this.getGroupbyCommand());
		nc.setHavingCommand(this.getHavingCommand());
		if (this.andEqualCondition != null)
		{
			nc.setAndEqualCondition((StringHash) this.andEqualCondition
					.clone());
		}
		return nc;
	}

	/**
	 * add a new String command and the corresponding Vector<String> values
	 * 
	 * @param cmd
	 *            -- String command
	 * @param v
	 *            -- the String Vector, the corresponding Vector<String> values
	 */
	public void addCommand(String cmd, Vector<String> v)
	{
		this.addCommand(cmd);
		values = DataUtility.PlusStringVector(values, v);
	}

	/**
	 * add a new String command
	 * 
	 * @param cmd
	 *            -- String command, wrapped in () when appended
	 */
	public void addCommand(String cmd)
	{
		if (cmd != null && cmd.length() > 1)
		{
			if (command.length() > 1)// have command
			{
				// and command
				command.append(" AND ");

				command.append("(");
				command.append(cmd);
				command.append(")");
			}
			else
			{
				// first command
				command.append(" (");
				command.append(cmd);
				command.append(")");
			}
		}
	}

	/**
	 * add a new long-number condition
	 * 
	 * @param key
	 *            -- table's field name
	 * @param value
	 * @param relation
	 *            -- relation operator
	 */
	public void add(String key, long value, int relation)
	{
		this.add(key, "" + value, relation);
	}

	/**
	 * add a new long-number condition default relation operator is EQUAL
	 * 
	 * @param key
	 *            -- table's field name
	 * @param value
	 */
	public void add(String key, long value)
	{
		this.add(key, "" + value);
	}

	/**
	 * add a new String condition, the relation operator is default EQUAL
	 * 
	 * @param key
	 *            -- table's field name
	 * @param value
	 *            -- corresponding value
	 */
	public void add(String key, String value)
	{
		this.add(key, value, RE_EQUAL);
	}

	/**
	 * add a new condition
	 * 
	 * @param key
	 *            -- table's field name
	 * @param value
	 * @param relation
	 *            -- relation operator
	 */
	public void add(String key, String value, int relation)
	{
		if (key == null || value == null)
		{
			return;
		}

		StringTokenizer kt = new StringTokenizer(key, "#");
		StringTokenizer vt = new StringTokenizer(value, "#");

		String subkey;
		String subvalue;
		if (kt.countTokens() > 1) // translate the key and value
		{
			while (kt.hasMoreTokens())
			{
				subkey = kt.nextToken().trim();
				if (vt.hasMoreElements()) // value is equal to key
				{
					subvalue = vt.nextToken();
					subvalue = subvalue.trim();
				}
				else
				{
					subvalue = value.trim();
				}
				if (subvalue != null)
				{
					_add(subkey, subvalue, relation);
				}
			}
		}
		else
		{
			_add(key, value, relation);
		}
	}

	/**
	 * add a new condition
	 * 
	 * @param key
	 *            -- table's field name
	 * @param value
	 * @param relation
	 *            -- relation operator
	 */
	public void _add(String key, String value, int relation)
	{
		if (key == null || key.isEmpty())
		{
			return;
		}
		if (value == null)
		{
			this.addCommand(GetNullCommand(key));
			return;
		}
		Relation rel = new Relation();
		rel.label = key;
		rel.value = value;
		rel.operator = relation;
		relations.add(rel);

		if (command == null)
		{
			command = new StringBuilder();
		}

		// Relation
		String re = "";
		if (relation == RE_EQUAL)
		{
			re = "=";
		}
		else if (relation == RE_NOEQUAL)
		{
			re = "!=";
		}
		else if (relation == RE_GREAT)
		{
			re = ">";
		}
		else if (relation == RE_GREATEQUAL)
		{
			re = ">=";
		}
		else if (relation == RE_LESS)
		{
			re = "<";
		}
		else if (relation == RE_LESSEQUAL)
		{
			re = "<=";
		}
		else if (relation == RE_LIKE)
		{
			re = S_LIKE;
		}
		else if (relation == RE_NOTLIKE)
		{
			re = S_NOTLIKE;
		}

		if (DataUtility.IsNormalPrintString(value)
				&& value.indexOf(QUOTATION) < 0) // 当value没有特别字符及单引号时
		{
			// and command
			this.addCommand(key + re + "'" + value + "'");
		}
		else
		{
			this.addCommand(key + re + "?");
			this.addValue(value);
		}
	}

	/**
	 * append one condition(s) into this condtion
	 * 
	 * @param appendCondition
	 *            -- appended condition
	 */
	public void add(Condition appendCondition)
	{
		String select;

		if (appendCondition == null)
		{
			return;
		}

		select = appendCondition.getSelect();
		if (select != null && !select.isEmpty())
		{
			this.setSelect(select);
		}

		if (command != null && command.length() > 1) // have condition
		{
			if (appendCondition.getCommand() != null
					&& appendCondition.getCommand().length() > 1)
			{
				// add and command
				command.append(S_AND);
				command.append("(");
				command.append(appendCondition.getCommand());
				command.append(" )");
			}
		}
		else
		{
			if (appendCondition.getCommand() != null
					&& appendCondition.getCommand().length() > 1)
			{
				// first command
				command = new StringBuilder(appendCondition.getCommand());
			}
		}

		for (int i = 0; i < appendCondition.values.size(); i++)
		{
			this.addValue(appendCondition.values.get(i));
		}

		// append condition
		this.setAndEqualCondition(DataUtility.PlusStringHash(this
				.getAndEqualCondition(), appendCondition
				.getAndEqualCondition()));
	}

	/**
	 * Get Null sql conditional command by specified key.
	 * 
	 * @param key
	 *            -- table's field name
	 */
	public void addNull(String key)
	{
		String sql = GetNullCommand(key);
		if (sql == null || sql.isEmpty())
		{
			return;
		}
		else
		{
			addCommand(sql);
		}
	}

	/**
	 * Get NotNull sql conditional command by specified key.
	 * 
	 * @param key
	 *            -- table's field name
	 */
	public void addNotNull(String key)
	{
		String sql = GetNotNullCommand(key);
		if (sql == null || sql.isEmpty())
		{
			return;
		}
		else
		{
			addCommand(sql);
		}
	}

	/**
	 * add a new value
	 * 
	 * @param value
	 *            -- a corresponding value
	 */
	public void addValue(String value)
	{
		values.add(value);
	}

	public Vector<Relation> getRelations()
	{
		return relations;
	}

	/**
	 *get total command
	 *
	 *@return -- total command String 
	 */
	public String getCommand()
	{
		return command.toString();
	}

	/**
	 *set the total command by String
	 *
	 *@param  cmd -- total command String 
	 */
	public void setCommand(String cmd)
	{
		command = new StringBuilder();
		command.append(cmd);
	}

	/**
	 * set select field
	 * @param select
	 *            - field Name ("#"-separated)
	 */
	public void setSelect(String select)
	{
		if (select != null)
		{
			this.select = select.replace('#', ',');
		}
		else
		{
			this.select = null;
		}
	}

	/**
	 * get select field
	 * 
	 * @return -","-separated fielName(s)
	 */
	public String getSelect()
	{
		return this.select;
	}

	/**
	 * set order field selection
	 * 
	 * @param order
	 *            - (field Name)("#"-separated)
	 * 
	 */
	public void setOrder(String order)
	{
		if (order != null)
		{
			this.order = order.replace('#', ',');
		}
		else
		{
			this.order = null;
		}
	}

	/**
	 * get order field selection
	 * 
	 * @return -","-separated fieldName(s)
	 */
	public String getOrder()
	{
		return this.order;
	}

	/**
	 * set the order type(desc or acs)
	 * 
	 * @param desc
	 *            -true--desc( large --> small); false--acs( small -->large)
	 */
	public void setDesc(boolean desc)
	{
		this.desc = desc;
	}

	/**
	 * get the select sort order
	 * 
	 * @return -- true-desc( large --> small) false--acs ( small --> large)
	 */
	public boolean getDesc()
	{
		return this.desc;
	}

	/**
	 * set the count limit
	 * 
	 * @param count
	 *            - limits number, 0 -- without limit
	 */
	public void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * get the count limit
	 * 
	 * @return -- count value
	 */
	public int getCount()
	{
		return this.count;
	}

	/**
	 * set skip number
	 * 
	 * @param skip
	 *            -skip number
	 */
	public void setSkip(int skip)
	{
		this.skip = skip;
	}

	/**
	 * get skip number
	 * 
	 * @return-- skip number
	 */
	public int getSkip()
	{
		return this.skip;
	}

	/**
	 * set correspond value to command
	 * 
	 * @param v
	 *            -- a String Vector
	 */
	public void setValues(Vector<String> v)
	{
		values = v;
	}

	/**
	 * get Vector<String> value
	 * 
	 * @return - the String Vector
	 */
	public Vector<String> getValues()
	{
		return this.values;
	}

	/**
	 * to String
	 */
	@Override
	public String toString()
	{
		return command + ";count=" + count + ";skip=" + skip;
	}

	/**
	 * Get the values of sql <code>AND</code> that need comparied with <code>EQUAL</code>.
	 * 
	 * @return the key string is the filedName.
	 */
	public StringHash getAndEqualCondition()
	{
		if (andEqualCondition == null)
		{
			andEqualCondition = new StringHash();
		}
		return andEqualCondition;
	}

	/**
	 * Set the values of sql <code>AND</code> that need comparied with <code>EQUAL</code>.
	 * 
	 * @param andEqualCondition
	 *            the key string is the filedName.
	 */
	public void setAndEqualCondition(StringHash andEqualCondition)
	{
		this.andEqualCondition = andEqualCondition;
	}

	public void setRelations(Vector<Relation> relations)
	{
		this.relations = relations;
	}

	public void setCommand(StringBuilder command)
	{
		this.command = command;
	}

	/**
	 * 获取默认数据库驱动适合的Like SQL语句，(主要是处理通配符).
	 * 
	 * @param string
	 *            -- 原始SQL語句.
	 * @param host
	 * 
	 * @return the like string.
	 */
	public static String GetLikeValue(String string, Host host)
	{

		if (host != null)
		{
			DatabaseManager databaseManager = host.getDatabaseManager();
			if (databaseManager != null)
			{
				string = GetLikeValue(string, databaseManager.getDefaultDriver());
			}
		}
		return string;
	}

	public static String GetLikeValue(String string, MilaLin milalin)
	{

		if (milalin != null)
		{
			DatabaseManager databaseManager = milalin.getDatabaseManager();
			if (databaseManager != null)
			{
				string = GetLikeValue(string, databaseManager.getDefaultDriver());
			}
		}
		return string;
	}

	/**
	 * 获取数据库驱动适合的Like SQL语句，(主要是处理通配符).
	 * 
	 * @param string
	 *            -- 原始SQL語句.
	 * @param dbDriver
	 * 
	 * @return the like string.
	 */
	public static String GetLikeValue(String string, DBDriver dbDriver)
	{
		if (string != null && !string.isEmpty())
		{
			if (dbDriver != null)
			{
				StringHash transfer = dbDriver.getTransfer();
				if (transfer != null)
				{
					Iterator<Map.Entry<String, String>> iterator = transfer
							.entrySet().iterator();
					Map.Entry<String, String> entry;
					String key;
					String value;
					while (iterator.hasNext())
					{
						entry = iterator.next();
						key = entry.getKey();
						value = entry.getValue();
						if (key != null && !key.isEmpty() && value != null
								&& !value.isEmpty())
						{
							string = string.replaceAll(key, value);
						}
					}
				}
			}
		}
		return string;
	}

	/**
	 * get String value to replace ESCAPE character ' to ''
	 */
	public static String GetStringValue(String string, boolean quotation)
	{
		if (string != null && !string.isEmpty())
		{
			string = string.replaceAll("'", "''");
			if (quotation)
			{
				return "'" + string + "'";
			}
			else
			{
				return string;
			}
		}
		return string;
	}

	/**
	 * Get Null sql conditional command by specified key.
	 * 
	 * @param key
	 *            -- table's field name
	 */
	public static String GetNullCommand(String key)
	{
		if (key == null || key.isEmpty())
		{
			return null;
		}
		else
		{
			final StringBuilder sql = new StringBuilder();

			sql.append(key).append(" IS NULL");
			sql.append(S_OR);
			sql.append(key).append("=''");

			return sql.toString();
		}
	}

	/**
	 * Get NotNull sql conditional command by specified key.
	 * 
	 * @param key
	 *            -- table's field name
	 */
	public static String GetNotNullCommand(String key)
	{
		if (key == null || key.isEmpty())
		{
			return null;
		}
		else
		{
			final StringBuilder sql = new StringBuilder();

			sql.append(key).append(" IS NOT NULL");
			sql.append(S_AND);
			sql.append(key).append("!=''");

			return sql.toString();
		}
	}
}
