package com.qualavia.music_cube;

/**
 * Build constants; this build is the free flavor.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.qualavia.music_cube";
    public static final String FLAVOR = "free";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
