/*
 * Stores one interview: who ran it, which survey and version, start and end times, device and
 * location, the answers as a JSON array, the case it belongs to and its completion and sync flags.
 * The full constructor takes login, password and client id from Preferences and stamps the default
 * time zone, which setEndTime restamps. getValues and fromCursor convert the answers to and from
 * bytes of their JSON text, while insert, update and the finders go through EntityManager. delete
 * first removes each InterviewMedia linked to this interview, then the interview row.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.ServicesConstants;

import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class represents an interview row in the database.
 */

public class Interview implements ServicesConstants, Storable {

    private static final String BY_CASE_ID = Interview.COL_CASE_ID + " = ?";
    private static final String BY_SURVEY_ID = Interview.COL_SURVEY_ID + " = ?";
    private static final String BY_SYNCED = Interview.COL_IS_SYNCED + " = ?";
    /**
     * Expands to "isSynced = ? AND surveyId = ?", so findNotSyncedBySurvey passes the flag value
     * first and the survey id second.
     */
    private static final String BY_SYNCED_AND_SURVEY_ID = BY_SYNCED + " AND " + BY_SURVEY_ID;

    public static final String COL_LOGIN = "login";
    public static final String COL_PASSWORD = "password";
    public static final String COL_CLIENT_ID = "clientId";
    public static final String COL_SURVEY_ID = "surveyId";
    public static final String COL_SURVEY_VERSION = "surveyVersion";
    public static final String COL_START_TIME = "startTime";
    public static final String COL_END_TIME = "endTime";
    public static final String COL_DEVICE_ID = "deviceId";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_ALTITUDE = "altitude";
    public static final String COL_PRECISION = "precision";
    public static final String COL_ANSWERS = "answers";
    public static final String COL_CASE_ID = "caseId";
    public static final String COL_IS_COMPLETED = "isCompleted";
    public static final String COL_IS_SYNCED = "isSynced";
    public static final String COL_SERVER_ID = "serverId";
    public static final String COL_TIMEZONE = "timeZone";


    private long id;
    private String login;
    private String password;
    private int clientId;
    private long surveyId;
    private String surveyVersion;
    private long startTime;
    private long endTime;
    private String deviceId;
    private double latitude;
    private double longitude;
    private double altitude;
    private double precision;
    private long mServerId;
    private boolean mIsCompleted;
    private boolean mIsSynced;
    private JSONArray answers;
    private long mCaseId;
    private String timeZone;

    public Interview(Context context, long startTime, long endTime, EngineSurvey survey,
                     String deviceId, double latitude, double longitude, double altitude, double precision,
                     JSONArray answers, long caseId, long serverId, boolean isCompleted, boolean isSynced) {
        // Starts at -1; getValues does not write the id, so insert leaves the choice to the
        // database and then stores the returned value here.
        this.id = -1;
        this.login = Preferences.getUserLogin(context);
        this.password = Preferences.getUserPassword(context);
        // The client id is kept as text in Preferences; Integer.valueOf throws
        // NumberFormatException if it is not a decimal integer, and then no interview is built.
        this.clientId = Integer.valueOf(Preferences.getClientId(context));

        // survey must be non-null; its id and version are read once here, so later changes to that
        // survey object do not reach this interview.
        this.surveyId = survey.getId();
        this.surveyVersion = survey.getVersion();
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.precision = precision;
        this.mServerId = serverId;
        this.mIsCompleted = isCompleted;
        this.mIsSynced = isSynced;
        this.answers = answers;
        this.mCaseId = caseId;
        // Records the default time zone ID at creation; setEndTime overwrites it, so a finished
        // interview carries the zone in effect when it ended.
        this.timeZone = TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : "";
    }

    /**
     * Leaves answers null; fromCursor or setAnswers must fill it before getValues, which calls
     * answers.toString().
     */
    public Interview() {

    }

    public void setAnswers(JSONArray answers) {
        this.answers = answers;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public double getPrecision() {
        return precision;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public int getClientId() {
        return clientId;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public String getSurveyVersion() {
        return surveyVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        // The zone is refreshed together with the end time, so both describe the same moment even
        // if the default zone changed during the interview.
        this.timeZone = TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : "";
    }

    public JSONArray getAnswers() {
        return answers;
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_LOGIN, login);
        values.put(COL_PASSWORD, password);
        values.put(COL_CLIENT_ID, clientId);
        values.put(COL_SURVEY_ID, surveyId);
        values.put(COL_SURVEY_VERSION, surveyVersion);
        values.put(COL_START_TIME, startTime);
        values.put(COL_END_TIME, endTime);
        values.put(COL_DEVICE_ID, deviceId);
        values.put(COL_LATITUDE, latitude);
        values.put(COL_LONGITUDE, longitude);
        values.put(COL_ALTITUDE, altitude);
        values.put(COL_PRECISION, precision);
        // The JSON text is stored as bytes in the platform default charset, and fromCursor decodes
        // them with the same default.
        values.put(COL_ANSWERS, answers.toString().getBytes());
        values.put(COL_CASE_ID, mCaseId);
        values.put(COL_SERVER_ID, mServerId);
        // The flags go in as Boolean values and fromCursor reads them back as ints, treating
        // non-zero as true; the finders match false with the argument 0.
        values.put(COL_IS_COMPLETED, mIsCompleted);
        values.put(COL_IS_SYNCED, mIsSynced);
        values.put(COL_TIMEZONE, timeZone);
        return values;
    }

    public long getCase() {
        return mCaseId;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.mIsCompleted = isCompleted;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        this.mServerId = serverId;
    }

    public boolean isSynced() {
        return mIsSynced;
    }

    public void setIsSynced(boolean isSynced) {
        this.mIsSynced = isSynced;
    }

    public long insert(Context context) {
        return EntityManager.insert(context, this);
    }

    public int update(Context context) {
        return EntityManager.update(context, this);
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Linked media are deleted one by one before the interview row; the returned count covers only
     * the interview row, not the media.
     */
    public int delete(Context context) {
        // delete the media associated to this interview
        Collection<InterviewMedia> medias = InterviewMedia.getInterviewMediasByInterview(context, getId());
        for (InterviewMedia currentMedia : medias) {
            currentMedia.delete(context);
        }
        return EntityManager.delete(context, this);
    }

    public static int deleteAll(Context context) {
        return EntityManager.deleteAll(context, Interview.class);
    }

    public void fromCursor(Cursor cursor, Context context) {
        id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        login = cursor.getString(cursor.getColumnIndex(COL_LOGIN));
        password = cursor.getString(cursor.getColumnIndex(COL_PASSWORD));
        clientId = cursor.getInt(cursor.getColumnIndex(COL_CLIENT_ID));
        surveyId = cursor.getLong(cursor.getColumnIndex(COL_SURVEY_ID));
        surveyVersion = cursor.getString(cursor.getColumnIndex(COL_SURVEY_VERSION));
        startTime = cursor.getLong(cursor.getColumnIndex(COL_START_TIME));
        endTime = cursor.getLong(cursor.getColumnIndex(COL_END_TIME));
        deviceId = cursor.getString(cursor.getColumnIndex(COL_DEVICE_ID));
        latitude = cursor.getDouble(cursor.getColumnIndex(COL_LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndex(COL_LONGITUDE));
        altitude = cursor.getDouble(cursor.getColumnIndex(COL_ALTITUDE));
        precision = cursor.getDouble(cursor.getColumnIndex(COL_PRECISION));
        // If the stored text is not valid JSON, the error is printed and answers keeps its
        // previous value, which is null for an instance created by EntityManager.
        try {
            answers = new JSONArray(new String(cursor.getBlob(cursor.getColumnIndex(COL_ANSWERS))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCaseId = cursor.getLong(cursor.getColumnIndex(COL_CASE_ID));
        mServerId = cursor.getLong(cursor.getColumnIndex(COL_SERVER_ID));
        mIsCompleted = cursor.getInt(cursor.getColumnIndex(COL_IS_COMPLETED)) != 0;
        mIsSynced = cursor.getInt(cursor.getColumnIndex(COL_IS_SYNCED)) != 0;
        timeZone = cursor.getString(cursor.getColumnIndex(COL_TIMEZONE));
    }

    /**
     * Returns the first matching row only; no sort order is given, so with several interviews on
     * one case the database decides which one comes back.
     */
    public static Interview getByCaseId(Context context, long caseId) {
        return EntityManager.getBy(context, Interview.class, BY_CASE_ID, caseId);
    }

    public static Interview getById(Context context, long id) {
        return EntityManager.getById(context, Interview.class, id);
    }

    public static Collection<Interview> findAll(Context context) {
        return EntityManager.findAll(context, Interview.class);
    }

    public static List<Interview> findAllNotSynced(Context context) {
        // The Integer 0 becomes the argument "0", which selects rows whose sync flag was stored as
        // false.
        return EntityManager.findBy(context, Interview.class, BY_SYNCED, 0);
    }

    public static List<Interview> findBySurvey(Context context, long surveyId) {
        return EntityManager.findBy(context, Interview.class, BY_SURVEY_ID, surveyId);
    }

    public static List<Interview> findNotSyncedBySurvey(Context context, long surveyId) {
        return EntityManager.findBy(context, Interview.class, BY_SYNCED_AND_SURVEY_ID, 0, surveyId);
    }
}
