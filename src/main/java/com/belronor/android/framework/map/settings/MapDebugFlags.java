package com.belronor.android.framework.map.settings;

/**
 * Base of MapConfigInfo; it holds no flags of its own.
 */
public class MapDebugFlags {
}
