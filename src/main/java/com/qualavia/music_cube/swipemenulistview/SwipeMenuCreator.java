/*
 * Single-method callback that is handed a SwipeMenu and returns nothing.
 */
package com.qualavia.music_cube.swipemenulistview;

public interface SwipeMenuCreator {
	
	void create(SwipeMenu menu);

}
