package com.lanrolor.engine.longtable;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrolor.engine.ScriptInterpreter;

import java.util.Arrays;

public class QueryExecutor {

	/**
	 * Opens the query file read-only, fills single-column destinations from the first result row,
	 * then attaches list destinations to their questions.
	 */
	public static void execute(EngineQuery query, Context context, ScriptInterpreter interpreter) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(query.file.getOutputFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

		// On doit trouver le nom de la table..
		Cursor c = db.query("sqlite_master", new String[] { "name" }, "type = 'table'", null, null, null, null);
		if (c.moveToFirst()) {
			query.tableName = c.getString(0);
		}
		c.close();
		// On fait la requete
		c = db.rawQuery(query.query, null);
		// Column names are taken even from an empty result; answers only when it has a row.
		query.columns = c.getColumnNames();
		if (c.moveToFirst()) {

			// On popule les reponses dans les questions
			for (EngineQuery.Destination dest : query.destinations) {
				if (dest.columnIndex != -1) {
					interpreter.addAnswer(dest.destinationQuestionName, c.getString(dest.columnIndex.intValue()));
				}

			}
		}

		c.close();
		db.close();
		// On attache la requete dans les questions
		for (EngineQuery.Destination dest : query.destinations) {
			if (dest.columnIndex == -1) {
				dest.columns.addAll(Arrays.asList(query.columns));
				// Without showId the first column is dropped from the displayed columns.
				if (!dest.showId)
					dest.columns.remove(0);
				interpreter.questions.get(dest.destinationQuestionName).queryDestination = dest;
			}
		}

	}
}
