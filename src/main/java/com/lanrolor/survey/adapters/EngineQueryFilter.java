/*
 * Runs the destination's query again with either a free-text constraint, matched against every
 * destination column with OR, or per-column values joined with AND. Each match is wrapped in
 * INTERSECT with the original query, so only its rows can come back. The SELECT list and table
 * come from query.columns and query.tableName, which QueryExecutor.execute fills in.
 */
package com.lanrolor.survey.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import com.lanrolor.engine.longtable.EngineQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds filtered cursors for a destination's query; every call opens the query file read-only,
 * and closing the cursor it returns closes the file again.
 */
public class EngineQueryFilter implements FilterQueryProvider {

	private EngineQuery.Destination destination;
	EngineQuery query;

	public EngineQueryFilter(EngineQuery.Destination destination) {
		this.query = destination.query;
		this.destination = destination;
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		Cursor c;
		// A null or empty constraint returns the original query unchanged.
		if (TextUtils.isEmpty(constraint)) {
			c = SQLiteDatabase.openDatabase(query.file.getOutputFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY).rawQuery(query.query, null);

		}
		else {
			String[] args = new String[destination.columns.size()];
			String[] where = new String[destination.columns.size()];
			// For example, constraint "ab" with columns [name, city] builds "name LIKE ? " OR
			// "city LIKE ? " with args "%ab%" twice, so the text is bound and not spliced in.
			for (int i = 0; i < args.length; i++) {
				args[i] = "%" + constraint + "%";
				where[i] = destination.columns.get(i) + " LIKE ? ";
			}

			// INTERSECT needs the same column list on both sides, which query.columns gives
			// because it was read from the same query's result.
			c = SQLiteDatabase.openDatabase(query.file.getOutputFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY).rawQuery(
					"SELECT " + TextUtils.join(",", query.columns) + " FROM " + query.tableName + " WHERE " + TextUtils.join(" OR ", where) + " INTERSECT " + query.query, args);
		}
		return closingDatabase(c);
	}

	/** Wraps a cursor of rawQuery so that closing it also closes the database it was read from. */
	private static Cursor closingDatabase(final Cursor c) {
		return new CursorWrapper(c) {
			@Override
			public void close() {
				super.close();
				((SQLiteCursor) c).getDatabase().close();
			}
		};
	}

	public Cursor runQuery(Bundle filterNameValues) {
		Cursor c;
		// A null or empty bundle returns the original query unchanged.
		if (filterNameValues == null || filterNameValues.size() == 0) {
			c = SQLiteDatabase.openDatabase(query.file.getOutputFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY).rawQuery(query.query, null);

		}
		else {
			List<String> args = new ArrayList<String>();
			List<String> where = new ArrayList<String>();
			// Bundle keys are used as column names and their string values as LIKE patterns, for
			// example {city: "ly"} matches city LIKE '%ly%'; all keys must match.
			for (String key : filterNameValues.keySet()) {
				args.add("%" + filterNameValues.getString(key) + "%");
				where.add(key + " LIKE ? ");
			}
			c = SQLiteDatabase.openDatabase(query.file.getOutputFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY).rawQuery(
					"SELECT " + TextUtils.join(",", query.columns) + " FROM " + query.tableName + " WHERE " + TextUtils.join(" AND ", where) + " INTERSECT " + query.query, args.toArray(new String[0]));
		}
		return closingDatabase(c);
	}
}
