/*
 * Pairs a value with one of seven type codes, from string to boolean, that tell callers how to
 * read it. The class does not check that the value matches its code.
 */
package com.lanrolor.engine;

import java.io.Serializable;

public class EngineParameter
{
	public final static int TYPE_STRING    = 0;
	public final static int TYPE_LONG      = 1;
	public final static int TYPE_DOUBLE    = 2;
	public final static int TYPE_CONDITION = 3;
	public final static int TYPE_METHOD    = 4;
	public final static int TYPE_ARRAY     = 5;
	public final static int TYPE_BOOLEAN   = 6;
	
	private int mType;
	private Serializable mValue;
	
	public EngineParameter(int type, Serializable value)
	{
		mType = type;
		mValue = value;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public Serializable getValue()
	{
		return mValue;
	}
	
	public String getStringValue()
	{
		return mValue.toString();
	}
	
	@Override
	public String toString()
	{
		// Gives, for example, "type=1, value=42" for a long parameter.
		return "type=" + mType + ", value=" + mValue;
	}
}
