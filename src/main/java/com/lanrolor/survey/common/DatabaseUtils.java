/*
 * Defines the storage schema as a static map from each stored class to its column names and SQL
 * type text, filled once in the static initializer. Database reads this map to build tables and,
 * during an upgrade, to find which columns an existing table lacks, so a column entered here is
 * added on devices at the next version bump. The helpers derive a class's quoted table name from
 * its simple name, say whether a class gets an auto-increment id key, and log the live schema for
 * debugging. The id column is never listed in the map because createTable always adds it itself.
 */
package com.lanrolor.survey.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Contact;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.MessageParticipant;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DatabaseUtils {

    /**
     * getColumns hands out these same inner maps, so a caller that changes a result changes the
     * schema seen by everyone else.
     */
    static Map<Class<?>, Map<String, String>> TABLE_COLUMNS = new HashMap<Class<?>, Map<String, String>>();

    static {
        // SQLite accepts any type name and assigns affinity by substring: BIGBLOB gets BLOB,
        // DOUBLE gets REAL, BIGINT gets INTEGER, and BOOLEAN and TIMESTAMP get NUMERIC.
        Map<String, String> surveyColumns = new HashMap<String, String>();
        surveyColumns.put("title", "TEXT NOT NULL");
        surveyColumns.put("version", "TEXT NOT NULL");
        surveyColumns.put("toDownload", "BOOLEAN");
        surveyColumns.put("script", "BIGBLOB");
        surveyColumns.put("interviewCount", "INTEGER");
        surveyColumns.put("size", "INTEGER");
        surveyColumns.put("hasAutoNext", "BOOLEAN");
        surveyColumns.put("hasBackButton", "BOOLEAN");
        // A default also fills rows that already exist when ADD COLUMN adds the column during an
        // upgrade, so after an upgrade old surveys read 1 here.
        surveyColumns.put("allowManualAppointments", "BOOLEAN default 1");
        surveyColumns.put("sendDeviceId", "BOOLEAN");
        surveyColumns.put("sendLocation", "BOOLEAN");
        surveyColumns.put("canCreateCase", "BOOLEAN");
        // Rows that never set these two values read -1.
        surveyColumns.put("isCAMI", "INTEGER default -1");
        surveyColumns.put("maxNumberOfInterviews", "INTEGER default -1");
        surveyColumns.put("interruptLabel", "TEXT");
        surveyColumns.put("hideGlobalQuota", "BOOLEAN default 0");
        surveyColumns.put("interviewCountForMaxNumberOfInterviews", "INTEGER default 0");
        surveyColumns.put("properties", "TEXT");
        TABLE_COLUMNS.put(Survey.class, surveyColumns);

        Map<String, String> interviewColumns = new HashMap<String, String>();
        interviewColumns.put("login", "TEXT NOT NULL");
        interviewColumns.put("password", "TEXT NOT NULL");
        interviewColumns.put("clientId", "INTEGER");
        interviewColumns.put("surveyId", "INTEGER");
        interviewColumns.put("surveyVersion", "TEXT NOT NULL");
        interviewColumns.put("startTime", "TIMESTAMP");
        interviewColumns.put("endTime", "TIMESTAMP");
        interviewColumns.put("deviceId", "TEXT");
        interviewColumns.put("latitude", "DOUBLE");
        interviewColumns.put("longitude", "DOUBLE");
        interviewColumns.put("altitude", "DOUBLE");
        interviewColumns.put("precision", "DOUBLE");
        interviewColumns.put("answers", "BIGBLOB");
        interviewColumns.put("caseId", "BIGINT");
        interviewColumns.put("serverId", "BIGINT");
        interviewColumns.put("isCompleted", "BOOLEAN");
        interviewColumns.put("isSynced", "BOOLEAN");
        interviewColumns.put("timeZone", "TEXT");
        TABLE_COLUMNS.put(Interview.class, interviewColumns);

        Map<String, String> quotaColumns = new HashMap<String, String>();
        quotaColumns.put("server_id", "INTEGER");
        quotaColumns.put("stratum_id", "INTEGER");
        quotaColumns.put("survey_id", "INTEGER");
        quotaColumns.put("criterion_questions", "TEXT");
        quotaColumns.put("criterion_script", "TEXT");
        quotaColumns.put("total_frequency", "INTEGER");
        quotaColumns.put("total_quota", "INTEGER");
        quotaColumns.put("total_quota_status", "INTEGER");
        quotaColumns.put("user_frequency", "INTEGER");
        quotaColumns.put("user_quota", "INTEGER");
        quotaColumns.put("user_quota_status", "INTEGER");
        quotaColumns.put("label", "TEXT");
        TABLE_COLUMNS.put(Quota.class, quotaColumns);

        Map<String, String> contactColumns = new HashMap<String, String>();
        contactColumns.put("display_name", "TEXT");
        contactColumns.put("context_id", "INTEGER");
        TABLE_COLUMNS.put(Contact.class, contactColumns);

        Map<String, String> messageParticipantColumns = new HashMap<String, String>();
        messageParticipantColumns.put("display_name", "TEXT");
        messageParticipantColumns.put("context_id", "INTEGER");
        messageParticipantColumns.put("message", "INTEGER");
        messageParticipantColumns.put("direction", "INTEGER");
        TABLE_COLUMNS.put(MessageParticipant.class, messageParticipantColumns);

        Map<String, String> messageColumns = new HashMap<String, String>();
        messageColumns.put("subject", "TEXT");
        messageColumns.put("body", "TEXT");
        messageColumns.put("status", "INTEGER");
        TABLE_COLUMNS.put(Message.class, messageColumns);

        Map<String, String> caseColumns = new HashMap<String, String>();
        caseColumns.put("survey", "INTEGER");
        caseColumns.put("server_id", "INTEGER");
        caseColumns.put("lanrolor_id", "TEXT");
        caseColumns.put("call_date", "TIMESTAMP");
        caseColumns.put("call_count", "INTEGER");
        caseColumns.put("call_phone", "TEXT");
        caseColumns.put("saved_state", "BLOB");
        caseColumns.put("is_completed", "BOOLEAN");
        caseColumns.put("survey_file", "TEXT");
        TABLE_COLUMNS.put(Case.class, caseColumns);

        Map<String, String> caseValueColumns = new HashMap<String, String>();
        // case is an SQL keyword and works as a column name only because the create and alter
        // statements quote every name.
        caseValueColumns.put("case", "INTEGER");
        caseValueColumns.put("question", "TEXT");
        caseValueColumns.put("answers", "TEXT");
        caseValueColumns.put("display_name", "TEXT");
        TABLE_COLUMNS.put(CaseValue.class, caseValueColumns);

        Map<String, String> interviewMediaColumns = new HashMap<String, String>();
        interviewMediaColumns.put("interview", "INTEGER NOT NULL");
        interviewMediaColumns.put("path", "TEXT NOT NULL");
        interviewMediaColumns.put("question", "TEXT NOT NULL");
        interviewMediaColumns.put("type", "TEXT");
        TABLE_COLUMNS.put(InterviewMedia.class, interviewMediaColumns);

        Map<String, String> surveyMediaColumns = new HashMap<String, String>();
        surveyMediaColumns.put("survey", "INTEGER NOT NULL");
        surveyMediaColumns.put("url", "TEXT NOT NULL");
        surveyMediaColumns.put("filename", "TEXT NOT NULL");
        // BOOL and BOOLEAN are different names but both get NUMERIC affinity.
        surveyMediaColumns.put("downloaded", "BOOL NOT NULL");
        TABLE_COLUMNS.put(SurveyMedia.class, surveyMediaColumns);
    }

    /**
     * Returns null for a class with no entry; each of the ten classes in Database's list has one.
     */
    public static Map<String, String> getColumns(Class<?> clazz) {
        return DatabaseUtils.TABLE_COLUMNS.get(clazz);
    }

    /**
     * The first pattern splits a run of capitals from a following capitalized word, as in HTMLPage
     * to HTML_Page; the second splits a lowercase letter or digit from the next capital. CaseValue
     * becomes "case_value" with the quotes included, so callers must not quote the result again.
     */
    public static String getTableName(Class<?> type) {
        return "\"" + type.getSimpleName().
            replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").
            replaceAll("([a-z\\d])([A-Z])", "$1_$2").
            toLowerCase(Locale.US) + "\"";
    }

    /**
     * Logs every table and its column definitions, for debugging only
     * @param database database to print
     */
    public static void displayTables(SQLiteDatabase database) {
        // The list also includes tables the platform adds itself, such as sqlite_sequence, which
        // AUTOINCREMENT creates.
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while(c.moveToNext()) {
            String tableName = c.getString(0);
            Log.d("DatabaseContent", "Table : " + tableName);

            // table_info returns cid, name, type, notnull, dflt_value and pk, and the log line
            // prints columns 1 to 5, leaving out cid.
            Cursor tableContent = database.rawQuery("PRAGMA table_info(\"" + tableName + "\")", null);
            while (tableContent.moveToNext()) {
                Log.d("DatabaseContent", tableName + "\t" + tableContent.getString(1) + "\t" + tableContent.getString(2) + "\t" + tableContent.getString(3) + "\t" + tableContent.getString(4) + "\t" + tableContent.getString(5));
            }

            tableContent.close();
        }
        c.close();
    }

    // MessageParticipant's id column is not an auto-increment primary key
    public static boolean isIDPK(Class<?> clazz) {
        // createTable reads this: every other class gets id INTEGER PRIMARY KEY AUTOINCREMENT, and
        // this one gets a plain id INTEGER that the code filling the table must set.
        return !clazz.equals(MessageParticipant.class);
    }
}
