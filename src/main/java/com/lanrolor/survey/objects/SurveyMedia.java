/*
 * Holds one downloadable media of a survey, with its row id, owning survey id, source URL and file
 * name, and maps it to and from a database row through EntityManager. The local file is built from
 * EngineMedia.DIR_MEDIAS plus the file name, both in the full constructor and in fromCursor, and
 * it is never written to the row. Static helpers find, count and delete media rows by survey id.
 * Equality goes by URL, so media lists can be matched against engine media.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.engine.EngineMedia;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class SurveyMedia implements Serializable, Storable {

    private long mId;
    private long mSurvey;
    private String mUrl;
    private String mFilename;
    /**
     * Derived from the file name and not persisted. The no-argument constructor leaves it null
     * until fromCursor or setOutputFile sets it.
     */
    private File mOutputFile;
    private boolean mDownloaded;

    public SurveyMedia(long id, long survey, String url, String filename, boolean downloaded) {
        mId = id;
        mSurvey = survey;
        mUrl = url;
        mFilename = filename;
        mOutputFile = new File(EngineMedia.DIR_MEDIAS, filename);
        mDownloaded = downloaded;
    }

    public SurveyMedia() {
        super();
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        mId = id;
    }

    public long getSurvey() {
        return mSurvey;
    }

    public void setSurvey(int surveyId) {
        mSurvey = surveyId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFilename() {
        return mFilename;
    }

    /**
     * Changing the name doesn't rebuild mOutputFile; the two stay out of step until fromCursor
     * runs or setOutputFile is called.
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    public void setOutputFile(File outputFile) {
        mOutputFile = outputFile;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        mDownloaded = downloaded;
    }

    public static final String COL_SURVEY = "survey";
    public static final String COL_URL = "url";
    public static final String COL_FILENAME = "filename";
    public static final String COL_DOWNLOADED = "downloaded";

    @Override
    public ContentValues getValues() {
        // Only four columns are written: neither the id nor the output file is put, unlike
        // Survey.getValues, which puts COL_ID.
        final ContentValues cv = new ContentValues();
        cv.put(SurveyMedia.COL_FILENAME, mFilename);
        cv.put(SurveyMedia.COL_SURVEY, mSurvey);
        cv.put(SurveyMedia.COL_URL, mUrl);
        cv.put(SurveyMedia.COL_DOWNLOADED, mDownloaded);
        return cv;
    }

    public long insert(Context context) {
        return EntityManager.insert(context, this);
    }

    public int update(Context context) {
        return EntityManager.update(context, this);
    }

    public int delete(Context context) {
        return EntityManager.delete(context, this);
    }

    private static final String BY_SURVEY = COL_SURVEY + " = ?";

    public static int deleteBySurvey(Context c, long surveyId) {
        return (EntityManager.deleteBy(c, SurveyMedia.class, BY_SURVEY, surveyId));
    }

    public static int deleteAll(Context c) {
        return (EntityManager.deleteAll(c, SurveyMedia.class));
    }

    @Override
    public void fromCursor(Cursor c, Context context) {

        mId = c.getInt(c.getColumnIndex(COL_ID));
        mSurvey = c.getInt(c.getColumnIndex(SurveyMedia.COL_SURVEY));
        mFilename = c.getString(c.getColumnIndex(SurveyMedia.COL_FILENAME));
        // Rebuilt from the stored name, so a media read from the database points at the file that
        // Survey.checkMedias tests for existence.
        mOutputFile = new File(EngineMedia.DIR_MEDIAS, mFilename);
        mUrl = c.getString(c.getColumnIndex(SurveyMedia.COL_URL));
        // Any non-zero stored value means downloaded, matching how getValues puts the boolean.
        mDownloaded = c.getInt(c.getColumnIndex(SurveyMedia.COL_DOWNLOADED)) != 0;

    }

    public static SurveyMedia getById(Context c, int id) {
        return (EntityManager.getById(c, SurveyMedia.class, id));
    }

    public static int getCountBySurvey(Context context, long surveyId) {
        return (EntityManager.count(context, SurveyMedia.class, BY_SURVEY, surveyId));
    }

    public static int getDownloadedCountBySurvey(Context context, long surveyId) {
        // The two placeholders of BY_SURVEY_AND_DOWNLOADED are filled in order, first the survey
        // id and then true, which counts that survey's medias flagged as downloaded.
        return (EntityManager.count(context, SurveyMedia.class, BY_SURVEY_AND_DOWNLOADED, surveyId, true));
    }

    public static List<SurveyMedia> findBySurvey(Context c, long surveyId) {
        return (EntityManager.findBy(c, SurveyMedia.class, BY_SURVEY, surveyId));
    }

    private static final String BY_SURVEY_AND_DOWNLOADED = COL_SURVEY + " = ? AND " + COL_DOWNLOADED + " = ?";

    @Override
    public boolean equals(Object o) {
        // Uses the URL alone, so rows with different ids but the same URL are equal; this is what
        // lets Survey.sInvalidMedias.contains find a media. An EngineMedia is compared through its
        // getUrl in the same way, and any other type falls back to identity through Object.equals.
        if (o instanceof EngineMedia)
            return ((EngineMedia) o).getUrl().equals(mUrl);
        else if (o instanceof SurveyMedia)
            return ((SurveyMedia) o).getUrl().equals(mUrl);
        else
            return super.equals(o);
    }
}
