package com.lanrolor.engine;

/**
 * This class handles constants used all around the project (to develop the project
 * or to deploy it)
 */
public class AppConstants
{
	/** This flag is used to set debug mode on/off */
	public static final boolean DEBUG_MODE = true;
}
