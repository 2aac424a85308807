/*
 * Pages through a growing list of hashtables in chunks of at most count items, sharing one cursor.
 * The cursor marks the next unread item. getNext hands out items from the cursor onward and
 * advances it, while getPrev hands out items just before it and moves it back. getLack reports how
 * many items are still unread.
 */
package net.milalin.util;

import java.util.Hashtable;
import java.util.Vector;

public class InfoList 
{
	Vector<Hashtable<?,?>> list = new Vector<Hashtable<?,?>>();
	int pointer = 0;
	int count;
	public InfoList(int count)
	{
		this.count = count;
	}
	public int getCount()
	{
		return this.count;
	}
	public int getSubtotal()
	{
		return list.size();
	}
	public int getLack()
	{
		return list.size() - pointer;
	}
	public void add(Hashtable<?,?> info)
	{
		list.add(info);
	}
	public Hashtable<?,?>[] getNext()
	{
		if(pointer >= list.size()) return null;
		int len = count;
		// The last page is shorter: with 7 items, count 3 and the cursor at 6, one item is
		// returned.
		if(list.size() - pointer < count) len = list.size() - pointer;
		Hashtable<?,?>[] infos = new Hashtable<?,?>[len];
		for(int i=0;i<len;i++) infos[i] = list.get(pointer++);
		return infos;
	}
	public Hashtable<?,?>[] getPrev()
	{
		if(pointer <= 0) return null;
		int len = count;
		if(pointer < count) len = pointer;
		Hashtable<?,?>[] infos = new Hashtable<?,?>[len];
		// The array is filled from its end, so items keep list order. With the cursor at 5 and
		// count 3, items 2 to 4 are returned and the cursor ends at 2. Right after getNext, this
		// returns the same page again.
		for(int i=len-1;i>=0;i--) infos[i] = list.get(--pointer);
		return infos;
	}
}
