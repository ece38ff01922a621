package com.qualavia.music_cube.swipemenulistview;

/**
 * The menu that a SwipeMenuCreator sets up.
 */
public class SwipeMenu {
}
