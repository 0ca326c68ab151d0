/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.midavex.etherlords;

public final class Manifest 
{
	public static final class permission 
	{		
		public static final String C2D_MESSAGE = "com.midavex.etherlords.permission.C2D_MESSAGE";
	}	
}
