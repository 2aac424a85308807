/*
 * A Vector sorted in place by quicksort driven by a pluggable Compare; the default ObjectCompare
 * orders by lower-cased toString. add appends only when find, which matches with equals or by
 * null, returns -1. getAll sorts before handing out its enumeration.
 */
package net.milalin.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 排序Vector
 */
public class SortVector extends Vector<Object>
{
	private static final long serialVersionUID = 3257282526434308657L;

	/**
	 * 排序比较接口
	 */
	private Compare compare;

	/**
	 * 初始化compare对象
	 * @param compare compare对象
	 */
	public SortVector(Compare compare)
	{
		setCompare(compare);
	}

	public SortVector()
	{
		setCompare(new ObjectCompare());
	}

	/**
	 * 设置compare对象
	 * 
	 * @param compare  compare对象
	 */
	public void setCompare(Compare compare)
	{
		this.compare = compare;
	}

	/**
	 * 排序
	 */
	public void sort()
	{
		// An empty vector gives quickSort(0, -1), which does nothing.
		quickSort(0, size() - 1);
	}

	/**
	 * quick sort 算法
	 * @param left 左端
	 * @param right 右端
	 */
	private void quickSort(int left, int right)
	{
		// The last element is the pivot. i scans right for an element not less than it, j scans
		// left for one less than or equal, and such pairs are swapped until the scans cross. The i
		// scan stops at right at the latest, since the pivot is not less than itself.
		if (right > left)
		{
			Object o1 = get(right);
			int i = left - 1;
			int j = right;
			while (true)
			{
				while (compare.lessThan(elementAt(++i), o1));
				while ((j > 0)
						&& !(compare.lessThanOrEqual(elementAt(--j), o1)));
				if (i >= j)
					break;
				swap(i, j);
			}
			// Moves the pivot to index i, its final position, before sorting the two sides.
			swap(i, right);
			quickSort(left, i - 1);
			quickSort(i + 1, right);
		}
	}

	/**
	 * 调换两个元素的值
	 * @param loc1  位置1
	 * @param loc2  位置2
	 */
	private void swap(int loc1, int loc2)
	{
		Object tmp = elementAt(loc1);
		setElementAt(elementAt(loc2), loc1);
		setElementAt(tmp, loc2);
	}

	/**
	 * internal class
	 */
	static class ObjectCompare implements Compare
	{
		@Override
		public boolean lessThan(Object l, Object r)
		{
			// Case-insensitive: "A" sorts before "b" because "a" < "b". By contrast, equal below
			// compares case-sensitively.
			if (l.toString().toLowerCase().compareTo(r.toString().toLowerCase()) < 0)
				return true;
			else
				return false;
		}

		@Override
		public boolean lessThanOrEqual(Object l, Object r)
		{
			if (l.toString().toLowerCase().compareTo(r.toString().toLowerCase()) <= 0)
				return true;
			else
				return false;
		}

		@Override
		public boolean equal(Object l, Object r)
		{
			if (l.toString().compareTo(r.toString()) == 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * 获取所有成员且排序.
	 * @return 成员枚举
	 */
	public Enumeration<Object> getAll()
	{
		sort();
		return this.elements();
	}

	/**
	 * 寻找其中一个对象.
	 * @param obj 对象
	 * @return 序号，-1表示没找到
	 */
	public int find(Object obj)
	{
		for (int i = 0; i < size(); i++)
		{
			Object ol = get(i);
			if (obj != null)
			{
				if (obj.equals(ol))
					return i;
			}
			else if (ol == null)
				return i;
		}
		return -1;
	}

	/**
	 * 加上某个对象
	 * @param obj 对象
	 * @return 是否成功
	 */
	@Override
	public boolean add(Object obj)
	{
		boolean flag = false;
		if (find(obj) < 0)
		{
			flag = super.add(obj);
		}
		return flag;
	}
}
