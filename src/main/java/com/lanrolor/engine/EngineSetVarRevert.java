/*
 * Records how to reverse a variable assignment: UNDO carries a name and the value to put back,
 * while DELETE carries only the name and leaves the value null.
 */
package com.lanrolor.engine;

import java.io.Serializable;

public class EngineSetVarRevert implements Serializable {
	private static final long serialVersionUID = -5815022783695723216L;

	public static final int UNDO = 0;
	public static final int DELETE = 1;

	private String mName;
	private Serializable mValue;
	private int mType;

	public EngineSetVarRevert(String pName, Serializable pValue) {
		mType = UNDO;
		mName = pName;
		mValue = pValue;
	}

	public EngineSetVarRevert(String pName) {
		mType = DELETE;
		mName = pName;
	}

	public String getName() {
		return mName;
	}

	public Serializable getValue() {
		return mValue;
	}

	public int getType() {
		return mType;
	}
}
