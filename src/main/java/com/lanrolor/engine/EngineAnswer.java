/*
 * Holds the values given to one question and turns them into JSON with the question's name, type
 * and media type. Each instance takes its index from a shared static counter when built, so
 * answers sort in creation order.
 */
package com.lanrolor.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineAnswer implements Serializable, Comparable<EngineAnswer>
{
	private static final long serialVersionUID = -276416407818736352L;

	public static final String JSON_KEY_QUESTION_ID = "questionId";
	public static final String JSON_KEY_QUESTION_TYPE = "questionType";
	public static final String JSON_KEY_MEDIA_TYPE = "mediaType";
	public final static String JSON_KEY_VALUES = "values";

	public static final int TYPE_STRING_ARRAY = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_INTEGER = 2;

	private static int lastIndex = 0;
	private int index = 0;
	private EngineQuestion question;
	private List<String> values;

	public EngineAnswer(EngineQuestion question)
	{
		values = new ArrayList<String>();
		this.question = question;
		index = lastIndex;
		lastIndex++;
	}

	public int getIndex()
	{
		return index;
	}

	public EngineQuestion getQuestion()
	{
		return question;
	}

	public String getValue()
	{
		return values.size() > 0 ? values.get(0) : null;
	}

	public List<String> getValues()
	{
		return values;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject answer = new JSONObject();

		answer.put(JSON_KEY_QUESTION_ID, question.getName());
		answer.put(JSON_KEY_QUESTION_TYPE, question.getType());
		answer.put(JSON_KEY_MEDIA_TYPE, question.getProperty("mediaType"));
		answer.put(JSON_KEY_VALUES, new JSONArray(values));

		return answer;
	}

	/**
	 * Multiple and ranking questions accumulate values: addValue("a","b") then addValue("c") gives
	 * [a, b, c]. Any other type keeps only the first argument of the latest call, giving [c]. A
	 * call with no arguments changes nothing for either kind.
	 */
	public void addValue(String... newValues)
	{
		int type = question.getType();

		// Grid questions use the type of their cells
		if (type == EngineQuestion.TYPE_GRID)
		{
			type = question.gridType;
		}

		switch (type)
		{
			// Multiple values are kept for these types
			case EngineQuestion.TYPE_MULTIPLE:
			case EngineQuestion.TYPE_RANKING:
				for (String value : newValues)
				{
					values.add(value);
				}
				break;

			default:
				if (newValues.length > 0)
				{
					values.clear();
					values.add(newValues[0]);
				}
				break;
		}
	}

	@Override
	public int compareTo(EngineAnswer another)
	{
		// The lower creation index sorts first, and 0 is returned only when both indexes are
		// equal.
		return another.getIndex() > getIndex() ? -1 : (another.getIndex() == getIndex() ? 0 : 1);
	}
}
