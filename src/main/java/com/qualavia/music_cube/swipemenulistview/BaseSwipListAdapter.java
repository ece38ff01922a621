/*
 * Adapter base where every row allows swiping unless a subclass overrides the per-position check.
 */
package com.qualavia.music_cube.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

	public boolean getSwipEnableByPosition(int position){
		return true;
	}
	
}
