package net.milalin.database;

import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import net.milalin.util.StringHash;

/**
 * Table definition whose columns map a name to driver-translated field words; it builds SELECT and
 * CREATE text from the driver's command words.
 */
public class Table
{
	public static final String PREFIX_TABLE = "milalin.database.table";

	static public final String KEY_ITEM = "item";

	public static final String ATTR_PROPERTY = "property";

	String name;
	String property;

	Properties columns;

	public final static String FIELD_PRIMARY = "PRIMARY";
	String primary;

	DBDriver driver;
	String selectColumns;

	public Table(String name, String property, DBDriver driver)
	{
		this.name = name;
		this.property = property;
		this.driver = driver;
	}

	/******
	 * a typical column like 'id INT(13) PRIMARY',
	 * @param name
	 *   is the name of a column
	 * @param property
	 *   space separated field keys, translated by the driver
	 */
	public void addColumn(String name, String property)
	{
		// Created on first use; other methods read columns without a null check, so at least one
		// addColumn must come before them.
		if (columns == null)
		{
			columns = new Properties();
		}

		// Each space-separated key is translated separately, so "INT PRIMARY" gives the driver's
		// words for INT and PRIMARY. The property must hold at least one token, because ns is
		// still null otherwise.
		StringTokenizer st = new StringTokenizer(property, " ");

		// new String
		StringBuilder ns = null;

		while (st.hasMoreTokens())
		{
			// new key
			String nk = st.nextToken();
			if (ns == null)
			{
				ns = new StringBuilder();
			}
			else
			{
				ns.append(" ");
			}
			ns.append(getDriver().getField(nk));

			// primary
			if (nk.equalsIgnoreCase(FIELD_PRIMARY))
			{
				// The primary key is remembered by column name, and the last column marked PRIMARY
				// (any case) wins.
				primary = name;
			}
		}

		// A repeated name replaces the earlier definition. Only setName clears the cached select
		// list, so add all columns before the first getSelectColumns call.
		columns.setProperty(name, ns.toString());
	}

	public Properties getColumns()
	{
		return columns;
	}

	public String getColumnProperty(String column)
	{
		return columns.getProperty(column);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		// The cached select list prefixes every column with the table name, so it must be rebuilt
		// after a rename.
		selectColumns = null;
	}

	public DBDriver getDriver()
	{
		return driver;
	}

	public String getCommand(String key)
	{
		return getDriver().getCommand(key);
	}

	public String getField(String key)
	{
		return getDriver().getField(key);
	}

	/****
	 * get command
	 * @param condition
	 * @return
	 */
	public String getCommand(Condition condition)
	{
		return getCommand(null, condition);
	}

	/****
	 * select command over this table and the given tables
	 */
	public String getCommand(Table[] tbs, Condition condition)
	{
		if (condition == null)
		{
			return null;
		}

		StringBuffer sb = new StringBuffer();

		// create a sql
		// 'SELECT'
		sb.append(getCommand("SELECT"));
		sb.append(" ");

		// 'TOP X'
		sb.append(getLimit(condition.count + condition.skip, true));
		sb.append(" ");

		// selection item
		String s_select = condition.getSelect();

		if (s_select != null)
		{
			// if a selection is defined in condition, add directly,
			sb.append(s_select);
		}
		else
		{
			// get all possible selection items
			s_select = getSelectColumns();
			// s_select is kept so the row number can be ordered by the first selected column when
			// no order is given.
			sb.append(getSelectColumns());

			if ((tbs != null) && (tbs.length > 0))
			{
				for (int i = 0; i < tbs.length; i++)
				{
					if (tbs[i] != null)
					{
						String tableName = tbs[i].getName();
						// skip this table and unnamed ones
						if ((tableName == null) || (tableName.equals(getName())))
						{
							continue;
						}

						String str_select = tbs[i].getSelectColumns();
						if (str_select != null)
						{
							sb.append(",");
							sb.append(str_select);
						}
					}
				}
			}
		}

		// rownumber
		String rownumber = null;
		if (condition.getCount() > 0 || condition.getSkip() > 0)
		{
			rownumber = getCommand("ROWNUMBER");
			// The driver marks an unsupported command either as null or as the literal text
			// "null".
			if (rownumber != null && !rownumber.equalsIgnoreCase("null"))
			{
				sb.append(",");
				sb.append(rownumber);
				sb.append(" OVER(");

				String s_order = condition.order;
				if (s_order == null)
				{
					// An example: "t.a,t.b" orders the row number by "t.a".
					int loc = s_select.indexOf(",");
					if (loc > 0)
					{
						s_order = s_select.substring(0, loc);
					}
					else
					{
						s_order = s_select;
					}
				}

				sb.append(getOrder(s_order, condition.getDesc()));
				sb.append(" ) rownumber ");
			}
		}

		sb.append(" ");

		// 'FROM'
		sb.append(getCommand("FROM"));
		sb.append(" ");

		sb.append(getName());

		// add more from table
		if ((tbs != null) && (tbs.length > 0))
		{
			for (int i = 0; i < tbs.length; i++)
			{
				if (tbs[i] != null)
				{
					String tableName = tbs[i].getName();
					// skip this table and unnamed ones
					if ((tableName == null) || (tableName.equals(getName())))
					{
						continue;
					}

					sb.append(",");
					sb.append(tableName);
				}
			}
		}

		sb.append(" ");

		// 'WHERE'
		boolean isWhere = false;
		StringBuilder sbwhere = new StringBuilder(getCommand("WHERE"));
		sbwhere.append(" ");

		// check all condition
		if (condition.getCommand() != null)
		{
			// A command of one character or less is not treated as a WHERE clause.
			if (condition.getCommand().length() > 1)
			{
				sbwhere.append(condition.getCommand());
				sbwhere.append(" ");
				isWhere = true;
			}
		}

		if (isWhere)
		{
			sb.append(sbwhere.toString());
		}

		// group by
		if (condition.getGroupbyCommand() != null)
		{
			sb.append(" ");
			sb.append(getCommand("GROUPBY"));
			sb.append(" ");
			sb.append(condition.getGroupbyCommand());
		}

		// having
		if (condition.getHavingCommand() != null)
		{
			sb.append(" ");
			sb.append(getCommand("HAVING"));
			sb.append(" ");
			sb.append(condition.getHavingCommand());
		}

		// add order
		sb.append(" ");

		String order = getOrder(condition.order, condition.getDesc());
		// if order is null, use primary
		if (order == null)
		{
			// get primary
			if ((tbs != null) && (tbs.length > 0))
			{
				for (int i = 0; (order == null || order.isEmpty()) && (i < tbs.length); i++)
				{
					if (tbs[i] != null)
					{
						order = tbs[i].getPrimary();
					}
				}
			}
		}

		sb.append(order);

		// offset
		String offset = getCommand("OFFSET");

		// 'LIMIT'
		if (offset != null && !offset.equalsIgnoreCase("null"))
		{
			// limit the count
			sb.append(getLimit(condition.getCount(), false));

			// skip
			if (condition.skip > 0)
			{
				sb.append(" ");
				sb.append(offset);
				sb.append(" " + condition.getSkip());

				// set skip as 0
				condition.skip = 0;
			}
		}
		else
		{
			sb.append(getLimit(condition.count + condition.skip, false));
		}

		// wrap the query and filter on the row number
		if (rownumber != null && !rownumber.equalsIgnoreCase("null"))
		{
			// The row-number column is only usable outside the query that defines it, so the whole
			// query is wrapped and filtered on it.
			StringBuffer o_sb = new StringBuffer();
			o_sb.append(getCommand("SELECT"));
			o_sb.append(" * ");
			o_sb.append(getCommand("FROM ("));

			// condition
			o_sb.append(sb.toString());

			o_sb.append(") ");
			o_sb.append(getCommand("WHERE"));

			// skip
			boolean hasSkip = false;
			int skip = 0;
			if (condition.skip > 0)
			{
				o_sb.append(" rownumber > ");
				o_sb.append(condition.getSkip());
				o_sb.append(" ");

				// set skip as 0
				skip = condition.skip;
				condition.skip = 0;
				hasSkip = true;
			}

			// TOP LMIT
			if (condition.count > 0)
			{
				if (hasSkip)
				{
					o_sb.append(" AND ");
				}

				o_sb.append(" rownumber <= ");
				o_sb.append(condition.count + skip);
				o_sb.append(" ");
			}

			// set sb
			sb = o_sb;
		}

		return sb.toString();
	}

	/****
	 * get condition command
	 * @param tableString
	 * @param condition
	 * @return
	 */
	public String getConditionCommand(String tableString, Condition condition)
	{
		if (condition == null)
		{
			return null;
		}

		StringBuffer sb = new StringBuffer(getCommand("SELECT"));
		sb.append(" ");

		// 'TOP X'
		sb.append(getLimit(condition.count + condition.skip, true));
		sb.append(" ");

		// selection item
		if (condition.getSelect() != null)
		{
			sb.append(condition.getSelect());
		}
		else
		{
			sb.append(getSelectColumns());
		}

		// rownumber
		String rownumber = null;
		if (condition.count > 0 || condition.skip > 0)
		{
			rownumber = getCommand("ROWNUMBER");
			if (rownumber != null && !rownumber.equalsIgnoreCase("null"))
			{
				sb.append(",");
				sb.append(rownumber);
				sb.append(" OVER(");
				String s_order = condition.getOrder();
				if (s_order == null)
				{
					String s_select = (condition.getSelect() != null) ? condition.getSelect() : getSelectColumns();
					int loc = s_select.indexOf(",");
					s_order = (loc > 0) ? s_select.substring(0, loc) : s_select;
				}
				sb.append(getOrder(s_order, condition.getDesc()));
				sb.append(" ) rownumber ");
			}
		}

		sb.append(" ");

		// 'FROM'
		sb.append(getCommand("FROM"));
		sb.append(" ");

		sb.append(tableString);

		sb.append(" ");

		// 'WHERE'
		boolean isWhere = false;
		StringBuffer sbwhere = new StringBuffer(getCommand("WHERE"));
		sbwhere.append(" ");

		// check all condition
		if (condition.command != null)
		{
			if (condition.command.length() > 1)
			{
				sbwhere.append(condition.getCommand());
				sbwhere.append(" ");
				isWhere = true;
			}
		}

		// The same skip reset applies here, so a positive skip is used once, by the row number or
		// by OFFSET.
		StringBuffer rnwhere = new StringBuffer();
		if ((rownumber != null) && (!rownumber.equalsIgnoreCase("null")))
		{
			// skip
			boolean hasSkip = false;
			int skip = 0;
			if (condition.skip > 0)
			{
				rnwhere.append("rownumber>");
				rnwhere.append(condition.getSkip());
				rnwhere.append(" ");

				// set skip as 0
				skip = condition.skip;
				condition.skip = 0;
				hasSkip = true;
			}

			// TOP LMIT
			if (condition.count > 0)
			{
				if (hasSkip)
				{
					rnwhere.append(" AND ");
				}
				rnwhere.append(" ");

				rnwhere.append("rownumber<=");
				rnwhere.append(condition.count + skip);
				rnwhere.append(" ");
			}
		}

		if (isWhere)
		{
			sb.append(sbwhere.toString());
		}

		// append order
		sb.append(" ");
		sb.append(getOrder(condition.getOrder(), condition.getDesc()));

		// offset
		String offset = getCommand("OFFSET");

		// 'LIMIT'
		if (offset != null && !offset.equalsIgnoreCase("null"))
		{
			// limit the count
			sb.append(getLimit(condition.getCount(), false));

			// skip
			if (condition.skip > 0)
			{
				sb.append(" ");
				sb.append(offset);
				sb.append(" " + condition.getSkip());

				// set skip as 0
				condition.skip = 0;
			}
		}
		else
		{
			sb.append(getLimit(condition.count + condition.skip, false));
		}

		// wrap the query and filter on the row number
		if (rnwhere.length() > 0)
		{
			StringBuffer o_sb = new StringBuffer();
			o_sb.append(getCommand("SELECT"));
			o_sb.append(" * ");
			o_sb.append(getCommand("FROM"));
			o_sb.append(" (");
			o_sb.append(sb.toString());
			o_sb.append(") ");
			o_sb.append(getCommand("WHERE"));
			o_sb.append(" ");
			o_sb.append(rnwhere.toString());
			sb = o_sb;
		}

		return sb.toString();
	}

	/****************
	 * get a string of command
	 * @param count
	 * @param isTop
	 * if true, for top, otherwise for limit
	 * @return
	 ***************/
	public String getLimit(int count, boolean isTop)
	{
		// The result starts with a space, such as " TOP 30". It is empty when count <= 0 or the
		// driver has no such command.
		StringBuffer sb = new StringBuffer();

		if (count > 0)
		{
			// 'TOP X'
			String countCmd;
			
			if (isTop)
			{
				countCmd = getCommand("TOP");
			}
			else
			{
				countCmd = getCommand("LIMIT");
			}
			
			if (countCmd != null && !countCmd.equalsIgnoreCase("null"))
			{
				sb.append(" ");
				sb.append(countCmd);
				sb.append(" " + count);
			}
		}

		return sb.toString();
	}

	/*****
	 * get order-by str
	 * @param order
	 * @return
	 */
	public String getOrder(String order, boolean isDesc)
	{
		StringBuffer sb = new StringBuffer();
		if (order != null)
		{
			// replace ; with ,
			String norder = order.replace(';', ',');

			sb.append(" ");
			sb.append(getCommand("ORDER"));
			sb.append(" ");

			if (isDesc)
			{
				int i;
				// In descending order every column gets the descending word: "a;b" gives "a DESC,
				// b DESC" in driver words. A leading comma ends the split, because index 0 is not
				// > 0.
				while ((i = norder.indexOf(',')) > 0)
				{
					sb.append(norder.substring(0, i));
					sb.append(" ");
					sb.append(getCommand("ORDERDESC"));
					sb.append(", ");

					norder = norder.substring(i + 1, norder.length());
				}
				sb.append(norder);
				sb.append(" ");
				sb.append(getCommand("ORDERDESC"));
				sb.append(" ");
			}
			else
			{
				sb.append(norder);
			}
		}

		// A null order gives "", never null.
		return sb.toString();
	}

	/*****
	 * get select the colume, not blob
	 */
	public String getSelectColumns()
	{
		if (selectColumns == null)
		{
			selectColumns = getSelectColumns(null);
		}
		return selectColumns;
	}

	/*****
	 * get select the colume, not blob, but with one type
	 */
	public String getSelectColumns(String type)
	{
		// change case
		if (type != null)
		{
			type = type.toUpperCase();
		}

		// string
		StringBuffer sb = null;

		// get blob type
		String blobtype = getDriver().getField("BLOB").toUpperCase();

		Enumeration<?> e = columns.propertyNames();
		while (e.hasMoreElements())
		{
			String column = (String) e.nextElement();
			String p = getColumnProperty(column).toUpperCase();

			if (p != null && p.toUpperCase().indexOf(blobtype) < 0)
			{
				// if type is not null
				if (type != null)
				{
					// if it is not
					if (p.toUpperCase().indexOf(type) < 0)
					{
						continue;
					}
				}

				// except blob type
				if (sb == null)
				{
					sb = new StringBuffer();
				}
				else
				{
					sb.append(",");
				}

				// Columns are qualified by the table name and follow the Properties enumeration
				// order, not the order they were added.
				sb.append(getName()).append(".").append(column);
			}
		}

		if (sb != null)
		{
			return sb.toString();
		}

		// If no column qualifies, the result is an empty string, not null.
		return "";
	}

	/*****
	 * get a condition based on info
	 * @param info
	 * @return
	 *  null if info is null
	 */
	public Condition infoToCondition(StringHash info)
	{
		if (info == null)
		{
			return null;
		}

		Condition condition = new Condition();

		Enumeration<?> e = columns.propertyNames();
		while (e.hasMoreElements())
		{
			String column = (String) e.nextElement();
			// add column
			String nvalue = info.get(column);

			// Empty values are skipped, so they add no filter.
			if (nvalue != null && nvalue.length() >= 1)
			{
				condition.add(column, nvalue);
			}
		}

		return condition;
	}

	/*****
	 * ge the next group condition,
	 *  and last one is exluded
	 */
	public Condition getNextCondition(Condition condition, StringHash info, boolean isPrev)
	{
		if (condition == null)
		{
			return null;
		}

		boolean goBack;

		//  if it is the previous
		if (isPrev)
		{
			if (condition.getDesc())
			{
				goBack = false;
			}
			else
			{
				goBack = true;
			}
		}
		else
		{
			if (condition.getDesc())
			{
				goBack = true;
			}
			else
			{
				goBack = false;
			}
		}

		Condition nc = condition.getCopy();
		nc.setCommand("");
		nc.values = new Vector<String>();

		if (info != null)
		{
			// last
			Condition oc;

			Vector<String> orders = new Vector<String>();
			String norder = condition.order;
			if (norder != null)
			{
				// get the next order
				int oloc;
				// Only commas split here, unlike getOrder, which also accepts semicolons.
				while ((oloc = norder.indexOf(',')) > 0)
				{
					orders.add(norder.substring(0, oloc));
					norder = norder.substring(oloc + 1, norder.length());
				}

				orders.add(norder);
			}

			// condition on all other columns, excluding the order columns
			oc = infoToNoEqual(info, orders);

			if (orders.size() > 0)
			{
				// get value
				String value = info.get(orders.get(0));

				if (goBack)
				{
					// Without a value in info, the first order column is compared with the literal
					// null.
					if (value == null)
					{
						// get rest of the firt one
						nc.addCommand(orders.get(0) + "<null");

						// add old condition
						oc.addCommand(orders.get(0) + "=null");
					}
					else
					{
						// lesser than
						nc.add(orders.get(0), value, -1);

						// add the left part
						oc.add(orders.get(0), value, 0);
					}
				}
				else
				{
					if (value == null)
					{
						nc.addCommand(orders.get(0) + ">null");

						// add old condition
						oc.addCommand(orders.get(0) + "=null");
					}
					else
					{
						// get rest of the firt one
						nc.add(orders.get(0), value, 1);

						// add the left part
						oc.add(orders.get(0), value, 0);
					}
				}
			}

			// combine with the original command
			String ncmd;
			if (condition.command.length() > 1)
			{
				if (nc.getCommand().trim().length() > 0)
				{
					ncmd = nc.command + " AND " + condition.command;
				}
				else
				{
					ncmd = condition.getCommand();
				}

				// The result is "(next AND original) OR (rest AND original)". The add calls below
				// follow that text order after nc's own part.
				ncmd = "(" + ncmd + ")" + " OR " + "(" + oc.command + " AND " + condition.command + ")";

				nc.add(condition);
				nc.add(oc);
				nc.add(condition);
			}
			else
			{
				// first value
				ncmd = "(" + nc.command + ")" + " OR " + "(" + oc.command + ")";
				nc.add(oc);
			}

			nc.setCommand(ncmd);
		}
		else
		{
			// use all
			nc = condition.getCopy();
		}

		if (isPrev)
		{
			// The previous page is read in reverse order, so it can start from the given row.
			nc.setDesc(!nc.getDesc());
		}

		// skip
		nc.skip = 0;

		return nc;
	}

	/****
	 * get a not-equal condition based on info, excluding the order columns
	 */
	public Condition infoToNoEqual(StringHash info, Vector<String> orders)
	{
		if (info == null)
		{
			return null;
		}

		Condition condition = new Condition();

		String key = "";

		Enumeration<?> e = columns.propertyNames();
		while (e.hasMoreElements())
		{
			String column = (String) e.nextElement();

			// check if in orders
			boolean isGo = true;

			if (orders != null)
			{
				for (int j = 0; j < orders.size(); j++)
				{
					if (column.equals(orders.get(j)))
					{
						isGo = false;
						break;
					}
				}
			}

			if (isGo)
			{
				// add column
				String nvalue = info.get(column);

				// command
				if (nvalue != null)
				{
					key = column + "!=?";
					condition.values.add(nvalue);

					// check size
					if (condition.command.length() > 1)
					{
						condition.command.append(" OR " + key);
					}
					else
					{
						// set command
						condition.setCommand(key);
					}
				}
			}
		}

		if (condition.command.length() > 1)
		{
			// For example, columns a and b give "( a!=? OR b!=? )".
			condition.setCommand("( " + condition.command + " )");
		}

		return condition;
	}

	/**
	 * @return describing the table
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = null;
		if (columns != null)
		{
			Enumeration<?> e = columns.propertyNames();
			while (e.hasMoreElements())
			{
				String column = (String) e.nextElement();
				if (sb == null)
				{
					sb = new StringBuffer(column);
				}
				else
				{
					sb.append(", ");
					sb.append(column);
				}
				sb.append(" ");
				sb.append(getColumnProperty(column));
			}
		}

		// The format is "TABLE name - driverName (col prop, ..., property)".
		StringBuffer rsb = new StringBuffer("TABLE ");
		rsb.append(getName());
		rsb.append(" - ");
		rsb.append(driver.getName());
		rsb.append(" (");
		if (sb != null)
		{
			rsb.append(sb.toString());
		}

		if ((property != null) && (property.length() > 0))
		{
			rsb.append(", ");
			rsb.append(property);
		}

		rsb.append(")");

		return rsb.toString();
	}

	public String getPrimary()
	{
		return primary;
	}

	public String getCreateCommand()
	{
		// Columns come in the Properties enumeration order, and any table property is added after
		// the last column.
		StringBuffer sb = new StringBuffer(getCommand("create"));

		// append table name
		sb.append(" TABLE " + getName() + " (");

		int i = 0;
		// append fields
		Enumeration<?> e = columns.propertyNames();
		while (e.hasMoreElements())
		{
			String column = (String) e.nextElement();
			if (i == 0)
			{
				sb.append(column + " " + getColumnProperty(column));
			}
			else
			{
				sb.append(", " + column + " " + getColumnProperty(column));
			}

			i++;
		}

		// append table properties
		if ((property != null) && (property.length() > 0))
		{
			sb.append(", " + property);
		}

		sb.append(")");

		return sb.toString();
	}

	/****
	 * equals
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean flag = false;
		if ((obj != null) && (obj instanceof Table))
		{
			Table tab = (Table) obj;

			String name = getName();
			String tabName = tab.getName();

			// Named tables are equal by name only. An unnamed table equals only another unnamed
			// table with equal columns, driver, primary, property and select list.
			if ((name != null) && (!name.isEmpty()))
			{
				if (name.equals(tab.getName()))
				{
					flag = true;
				}
			}
			else if (((tabName == null) || (tabName.isEmpty()))
					&& Objects.equals(getColumns(), tab.getColumns())
					&& Objects.equals(getDriver(), tab.getDriver())
					&& Objects.equals(getPrimary(), tab.getPrimary())
					&& Objects.equals(property, tab.property)
					&& Objects.equals(getSelectColumns(), tab.getSelectColumns()))
			{
				flag = true;
			}
		}

		return flag;
	}
}
