/*
 * Flattens sections into one list for an AdapterView. getCount adds one head per section to its
 * row count, and getIndexPath walks the sections in the same way to map a position back. getItem
 * and getView both go through getIndexPath, sending heads to getSectionView and rows to getRowView
 * and getRowItem. Each call rescans from section 0, so the subclass's counts must not change
 * between getCount and the calls that follow it.
 */
package com.mt.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list made of sections: each section shows its head first, then its rows. Subclasses give the
 * number of sections and rows and the views; a list position is turned into a section and row by
 * getIndexPath, where row -1 means the section's head.
 */
public abstract class GroupBaseAdapter extends BaseAdapter {

	public abstract int getSectionCount();

	public abstract int getRowCount(int section);

	public abstract View getSectionView(int section, View convertView,
			ViewGroup parent);

	public abstract View getRowView(int row, int section, View convertView,
			ViewGroup parent);

	public abstract Object getRowItem(int row, int section);

	/**
	 * Section and row of one list position. Row -1 is the head of the section.
	 */
	public static class IndexPath {
		private int section;
		private int row;

		public IndexPath(int section, int row) {
			this.section = section;
			this.row = row;
		}

		public int getSection() {
			return section;
		}

		public int getRow() {
			return row;
		}
	}

	/**
	 * With sections of 2 and 3 rows, positions 0 to 6 give (0,-1) (0,0) (0,1) (1,-1) (1,0) (1,1)
	 * (1,2). A position past the end gives (-1,-1).
	 */
	public IndexPath getIndexPath(int position) {
		int start = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			// The +1 is the section's head, which takes the first position of the section.
			int size = getRowCount(section) + 1;
			if (position < start + size) {
				// position - start is 0 for the head, so subtracting 1 gives row -1 there and row
				// 0 for the first real row.
				return new IndexPath(section, position - start - 1);
			}
			start += size;
		}
		// A position past the end has row -1, so getItem gives null and getView asks
		// getSectionView for section -1.
		return new IndexPath(-1, -1);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			count += getRowCount(section) + 1;
		}
		return count;
	}

	/**
	 * The row's item; null for a section head.
	 */
	@Override
	public Object getItem(int position) {
		IndexPath path = getIndexPath(position);
		if (path.getRow() == -1) {
			return null;
		}
		return getRowItem(path.getRow(), path.getSection());
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when rows or sections before it
		// change.
		return position;
	}

	/**
	 * Heads and rows share one view type, so a recycled view may be of either kind: subclasses
	 * check what they get.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexPath path = getIndexPath(position);
		if (path.getRow() == -1) {
			return getSectionView(path.getSection(), convertView, parent);
		}
		return getRowView(path.getRow(), path.getSection(), convertView,
				parent);
	}
}
