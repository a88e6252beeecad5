/*
 * Represents one media item captured for an interview question, identified by interview id,
 * question, type and a path string holding a URI, and stores it through EntityManager using the
 * column names declared here. getValues and fromCursor map the fields to and from a table row, and
 * the static finders and deleters filter on the interview column through a single-placeholder
 * selection. Deleting an instance first removes the media itself, either a local file or a
 * content-provider entry depending on the URI scheme, and only then removes its row.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * A InterviewMedia is the container for a media
 */
public class InterviewMedia implements Storable {
    /**
     * Row id, filled by fromCursor or setId and left out of getValues.
     */
    private long id;

    private long interview;
    private String question;
    private String type;
    private String path;

    public static final String INTERVIEW_MEDIA_COL_INTERVIEW = "interview";
    public static final String INTERVIEW_MEDIA_COL_QUESTION = "question";
    public static final String INTERVIEW_MEDIA_COL_PATH = "path";
    public static final String INTERVIEW_MEDIA_COL_TYPE = "type";

    /**
     * Selection with one placeholder, bound to the interview id by deleteByInterview and
     * getInterviewMediasByInterview.
     */
    private static final String BY_INTERVIEW_ID = INTERVIEW_MEDIA_COL_INTERVIEW + " = ?";

    public InterviewMedia(long id, long interview, String question, String type, String path) {
        this.id = id;
        this.interview = interview;
        this.question = question;
        this.type = type;
        this.path = path;
    }

    public InterviewMedia() {

    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getInterview() {
        return interview;
    }

    public void setInterview(long interview) {
        this.interview = interview;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public ContentValues getValues() {
        // The id column is not put here, so these values carry only the four data columns.
        ContentValues values = new ContentValues();
        values.put(INTERVIEW_MEDIA_COL_INTERVIEW, interview);
        values.put(INTERVIEW_MEDIA_COL_PATH, path);
        values.put(INTERVIEW_MEDIA_COL_QUESTION, question);
        values.put(INTERVIEW_MEDIA_COL_TYPE, type);
        return values;
    }

    public long insert(Context context) {
        return EntityManager.insert(context, this);
    }

    public int update(Context context) {
        return EntityManager.update(context, this);
    }

    public int delete(Context context) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme().equals("file")) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                Log.d(InterviewMedia.class.getSimpleName(), "deleting file " + file);
                file.delete();
            }
        } else if (uri.getScheme().equals("content")) {
            Log.d(InterviewMedia.class.getSimpleName(), "deleting content " + uri);
            context.getContentResolver().delete(uri, null, null);
        }
        // Runs after the media cleanup, whether or not a file existed, and returns the count from
        // EntityManager.
        return EntityManager.delete(context, this);
    }

    public static int deleteAll(Context context) {
        return EntityManager.deleteAll(context, InterviewMedia.class);
    }

    public static int deleteByInterview(Context context, long interviewId) {
        return EntityManager.deleteBy(context, InterviewMedia.class, BY_INTERVIEW_ID, interviewId);
    }

    @Override
    public void fromCursor(Cursor cursor, Context context) {
        // Columns are looked up by name, so their order in the cursor does not matter.
        id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        interview = cursor.getLong(cursor.getColumnIndex(INTERVIEW_MEDIA_COL_INTERVIEW));
        question = cursor.getString(cursor.getColumnIndex(INTERVIEW_MEDIA_COL_QUESTION));
        type = cursor.getString(cursor.getColumnIndex(INTERVIEW_MEDIA_COL_TYPE));
        path = cursor.getString(cursor.getColumnIndex(INTERVIEW_MEDIA_COL_PATH));
    }

    public static InterviewMedia getInterviewMediaById(Context context, long interviewMediaId) {
        return EntityManager.getById(context, InterviewMedia.class, interviewMediaId);
    }

    public static List<InterviewMedia> getInterviewsMedias(Context context) {
        return EntityManager.findAll(context, InterviewMedia.class);
    }

    public static Collection<InterviewMedia> getInterviewMediasByInterview(Context context, long interviewId) {
        return EntityManager.findBy(context, InterviewMedia.class, BY_INTERVIEW_ID, interviewId);
    }
}
