/*
 * Static helpers for script evaluation. The set operations on Serializable arrays match elements
 * with equals and keep the order in which elements are first seen. compare checks two string
 * values with a comparator built from '=', '<', '>' and '!'. The last two methods build calendars
 * in GMT.
 */
package com.lanrolor.engine;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class ScriptUtils {

	/**
	 * Keeps each element once, the elements of _a before those of _b: {1,2,2} with {2,3} gives
	 * {1,2,3}. Each contains call scans the vector, so cost grows with the square of the size.
	 */
	public static Serializable[] union( Serializable[] _a, Serializable[] _b ){
		Vector<Serializable> r = new Vector<Serializable> ();
		int i;
		for (i = 0; i < _a.length; i++) {
			if ( !r.contains(_a[i]) ){
				r.addElement( _a[i] );
			}
		}

		for (i = 0; i < _b.length; i++) {
			if ( !r.contains(_b[i]) ) {
				r.addElement( _b[i] );
			}
		}
		Serializable[] res = new Serializable[ r.size() ];
		r.copyInto(res);
		return res;
	}

	/**
	 * Keeps elements of _a that are absent from _b, repeats in _a included: {1,1,2} minus {2}
	 * gives {1,1}. The array is returned typed as a single Serializable.
	 */
	public static Serializable exclude( Serializable[] _a, Serializable[] _b ){
		Vector<Serializable> r = new Vector<Serializable> ();
		Vector<Serializable> b = new Vector<Serializable> ( _b.length);
		int i;

		for (i = 0; i < _b.length; i++) {
			if ( !b.contains(_b[i]))
			{ b.addElement(_b[i]);
			}
		}

		for (i = 0; i < _a.length; i++) {
			if ( !b.contains(_a[i]))
			{ r.add(_a[i]);
			}
		}
		
		Serializable[] res = new Serializable[ r.size() ];
		r.copyInto(res);
		return res;
	}

	/**
	 * Output order follows _b, and each match is removed from a so a repeat in _b counts once:
	 * {1,2,3} and {3,3,1} give {3,1}.
	 */
	public static Serializable[] intersect( Serializable[] _a,Serializable[] _b ){
		Vector<Serializable> r = new Vector<Serializable> ();
		int i;
		Vector<Serializable> a = new Vector<Serializable> ( _a.length);
		for (i = 0; i < _a.length; i++) {
			if ( !a.contains(_a[i])) {
				a.addElement(_a[i]);
			}
		}

		for (i = 0; i < _b.length; i++) {
			if ( a.contains(_b[i]) ){
				r.addElement(_b[i]);
				a.removeElement(_b[i]);
			}
		}

		Serializable[] res = new Serializable[ r.size() ];
		r.copyInto(res);
		return res;
	}

	/**
	 * Last position of any comparator character, minus one: "x>=5" has '=' at 2 and returns 1, and
	 * a string without one returns -2.
	 */
	public static int getComparatorIndex(String str)
	{
		int start = -1;
		start = Math.max(start, str.lastIndexOf('='));
		start = Math.max(start, str.lastIndexOf('<'));
		start = Math.max(start, str.lastIndexOf('>'));
		start = Math.max(start, str.lastIndexOf('!'));
		return start-1;
	}

	/**
	 * Null values count as "0". '=' compares as doubles and falls back to string equality when
	 * parsing fails. '>' and '<' compare as floats and add nothing when either side is not
	 * numeric. The partial results are OR'ed and then flipped by '!'. Example: "!=" with "abc" and
	 * "abd" gives false, then true.
	 */
	public static boolean compare(String comparator, String valueL, String valueR)
	{	
		boolean result = false;
		boolean NOT = (comparator.indexOf('!') != -1);
		if (valueL == null)
		{
			valueL = "0";
		}
		if (valueR == null)
		{
			valueR = "0";
		}
		if (comparator.indexOf('=') != -1)
		{
			try
			{
				// Parsing as numbers makes "1.0" equal to "1".
				Double vL = Double.parseDouble(valueL), vR = Double.parseDouble(valueR);
				result |= vL.equals(vR);
			} 
			catch(Exception e)
			{
				result |= (valueL.toString().equals(valueR.toString()));
			}			
		}

		if (comparator.indexOf('>') != -1)
		{
			Float vL = getFloatValue(valueL), vR = getFloatValue(valueR);
			if (vL != null && vR != null)result |= vL>vR;
		}

		if (comparator.indexOf('<') != -1)
		{
			Float vL = getFloatValue(valueL), vR = getFloatValue(valueR);
			if (vL != null && vR != null)result |= vL<vR;
		}

		return NOT ^ result;
	}

	/**
	 * Returns null for non-numeric strings and for any type other than String or Number.
	 */
	public static Float getFloatValue(Object valueL) {
		Float vL = null;
		if (valueL instanceof String)
		{
			try
			{
				vL = Float.valueOf((String)valueL);
			}
			catch(NumberFormatException nfe){}
		}
		else if (valueL instanceof Number)
		{
			vL = ((Number)valueL).floatValue();
		}
		return vL;
	}

	/**
	 * Builds a new GMT calendar each call, with the date set from the fields below and the time at
	 * midnight.
	 */
	public static Calendar getLanrolorStartDate(){
		Calendar lanrolorStartDate = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		lanrolorStartDate.set(Calendar.MONTH, 11);
		lanrolorStartDate.set(Calendar.YEAR, 1979);
		lanrolorStartDate.set(Calendar.DAY_OF_MONTH, 31);	
		lanrolorStartDate.set(Calendar.HOUR_OF_DAY, 0);
		lanrolorStartDate.set(Calendar.MINUTE, 0);
		lanrolorStartDate.set(Calendar.SECOND, 0);
		lanrolorStartDate.set(Calendar.MILLISECOND, 0);
		return lanrolorStartDate;
	}
	
	/**
	 * Truncates to the start of the same GMT day: 90000000 ms gives 86400000 ms.
	 */
	public static Calendar setDateToMidnight(long timestamp){
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		cal.setTimeInMillis(timestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);		
		return cal;
	}
}
