/*
 * Serializable description of a SQL query run on a media file's database. The result's table and
 * column names are filled in after it runs, and its destinations route the results into named
 * questions.
 */
package com.lanrolor.engine.longtable;

import com.lanrolor.engine.EngineMedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EngineQuery implements Serializable {
	public static class Destination implements Serializable {
		/**
		 * A value of -1 attaches the whole result to the question; any other value picks the
		 * column whose first-row value becomes the answer.
		 */
		public Long columnIndex;
		public String destinationQuestionName;
		public List<String> columns = new ArrayList<String>();
		public String separator;
		public EngineQuery query;
		public Boolean showId;
	}

	public long queryId;
	public String query;
	public String tableName;
	public String[] columns;
	public List<Destination> destinations = new ArrayList<EngineQuery.Destination>();
	public EngineMedia file;
}
