/*
 * Maps a survey's engine fields to and from a database row and offers static queries over stored
 * surveys. getValues and fromCursor are the two halves of that mapping, keyed by the COL_
 * constants, while insert, update, delete and the finders hand the object or class to
 * EntityManager. checkMedias compares each media row of a survey with the files on disk, marks
 * missing ones as not downloaded and returns how many there are. The two filtered download lists
 * depend on checkMedias, so calling them also writes those flags. sInvalidMedias is static state
 * shared by every caller.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.survey.common.Preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Survey extends EngineSurvey implements Storable {

    /**
     * Medias listed here are skipped by checkMedias. contains matches through SurveyMedia.equals,
     * which compares URLs only, so an entry matches any media row with the same URL whatever its
     * id.
     */
    public static ArrayList<SurveyMedia> sInvalidMedias = new ArrayList<SurveyMedia>();

    public Survey(long id, String title, String version, boolean toDownload, byte[] script, int interviewCount, int size, boolean hasAutoNext, boolean hasBackButton, boolean allowManualAppointments, boolean sendDeviceId,
            boolean sendLocation, boolean canCreateCase, boolean isCAMI, int maxNumberOfInterviews, int interviewCountForMaxNumberOfInterviews) {
        super(id, title, version, toDownload, script, interviewCount, size, hasAutoNext, hasBackButton, allowManualAppointments, sendDeviceId, sendLocation, canCreateCase, isCAMI, maxNumberOfInterviews, interviewCountForMaxNumberOfInterviews);
    }

    public Survey() {
        super();
    }

    /**
     * Column names shared by getValues, fromCursor and the selection strings; renaming one changes
     * both the column written and the column read back.
     */
    public static final String COL_SIZE = "size";
    public static final String COL_SCRIPT = "script";
    public static final String COL_VERSION = "version";
    public static final String COL_TITLE = "title";
    public static final String COL_TODOWNLOAD = "toDownload";
    public static final String COL_HAS_BACK_BUTTON = "hasBackButton";
    public static final String COL_HAS_AUTO_NEXT = "hasAutoNext";
    public static final String COL_ALLOW_MANUAL_APPOINTMENTS = "allowManualAppointments";
    public static final String COL_CAN_CREATE_CASE = "canCreateCase";
    public static final String COL_SEND_DEVICE_ID = "sendDeviceId";
    public static final String COL_SEND_LOCATION = "sendLocation";
    public static final String COL_IS_CAMI = "isCAMI";
    public static final String COL_MAX_NUMBER_OF_INTERVIEWS = "maxNumberOfInterviews";
    public static final String COL_INTERRUPT_LABEL = "interruptLabel";
    public static final String COL_HIDE_GLOBAL_QUOTA = "hideGlobalQuota";
    public static final String COL_PROPERTIES = "properties";
    public static final String COL_INTERVIEW_COUNT = "interviewCount";
    public static final String COL_INTERVIEW_COUNT_FOR_MAX_NUMBER_OF_INTERVIEWS = "interviewCountForMaxNumberOfInterviews";

    @Override
    public ContentValues getValues() {
        ContentValues cv = new ContentValues();

        // PUT ALL FIELDS OF SURVEY HERE
        cv.put(COL_ID, id);
        cv.put(Survey.COL_TITLE, title);
        cv.put(Survey.COL_VERSION, version);
        // Boolean fields are put as Boolean values; fromCursor reads each one back with getInt and
        // treats any non-zero value as true.
        cv.put(Survey.COL_TODOWNLOAD, toDownload);
        cv.put(Survey.COL_SCRIPT, script);
        cv.put(Survey.COL_SIZE, size);

        cv.put(Survey.COL_HAS_AUTO_NEXT, hasAutoNext);
        cv.put(Survey.COL_HAS_BACK_BUTTON, hasBackButton);
        cv.put(Survey.COL_ALLOW_MANUAL_APPOINTMENTS, allowManualAppointments);
        cv.put(Survey.COL_SEND_DEVICE_ID, sendDeviceId);
        cv.put(Survey.COL_SEND_LOCATION, sendLocation);
        cv.put(Survey.COL_INTERVIEW_COUNT, this.interviewCount);
        cv.put(Survey.COL_CAN_CREATE_CASE, canCreateCase);
        cv.put(Survey.COL_IS_CAMI, isCAMI);
        cv.put(Survey.COL_MAX_NUMBER_OF_INTERVIEWS, maxNumberOfInterviews);
        cv.put(Survey.COL_INTERRUPT_LABEL, interruptLabel);
        cv.put(Survey.COL_HIDE_GLOBAL_QUOTA, hideGlobalQuota);
        cv.put(Survey.COL_INTERVIEW_COUNT_FOR_MAX_NUMBER_OF_INTERVIEWS, interviewCountForMaxNumberOfInterviews);
        // A null properties object is stored as "{}", so fromCursor reads it back as an empty
        // JSONObject rather than null.
        cv.put(Survey.COL_PROPERTIES, properties == null ? "{}" : properties.toString());
        return cv;
    }

    public long insert(Context context) {
        return EntityManager.insert(context, this);
    }

    @Override
    public int update(Context context) {
        return EntityManager.update(context, this);
    }

    public int delete(Context context) {
        return EntityManager.delete(context, this);
    }

    @Override
    public void fromCursor(Cursor c, Context context) {

        // PUT ALL FIELDS OF SURVEY HERE

        this.id = c.getInt(c.getColumnIndex(COL_ID));
        this.title = c.getString(c.getColumnIndex(Survey.COL_TITLE));
        this.version = c.getString(c.getColumnIndex(Survey.COL_VERSION));
        this.toDownload = c.getInt(c.getColumnIndex(Survey.COL_TODOWNLOAD)) != 0;
        this.script = c.getBlob(c.getColumnIndex(Survey.COL_SCRIPT));
        this.interviewCount = c.getInt(c.getColumnIndex(Survey.COL_INTERVIEW_COUNT));
        this.size = c.getInt(c.getColumnIndex(Survey.COL_SIZE));

        this.hasBackButton = c.getInt(c.getColumnIndex(Survey.COL_HAS_BACK_BUTTON)) != 0;
        this.allowManualAppointments = c.getInt(c.getColumnIndex(Survey.COL_ALLOW_MANUAL_APPOINTMENTS)) != 0;
        this.hasAutoNext = c.getInt(c.getColumnIndex(Survey.COL_HAS_AUTO_NEXT)) != 0;

        this.sendDeviceId = c.getInt(c.getColumnIndex(Survey.COL_SEND_DEVICE_ID)) != 0;
        this.sendLocation = c.getInt(c.getColumnIndex(Survey.COL_SEND_LOCATION)) != 0;
        this.canCreateCase = c.getInt(c.getColumnIndex(Survey.COL_CAN_CREATE_CASE)) != 0;
        // Kept as a raw int rather than turned into a boolean with != 0 like the other flags,
        // because a stored 2 would then become true; here any value other than 0 or 1 makes isCAMI
        // follow the app setting instead.
        int isCamiValue = c.getInt(c.getColumnIndex(Survey.COL_IS_CAMI));
        this.maxNumberOfInterviews = c.getInt(c.getColumnIndex(Survey.COL_MAX_NUMBER_OF_INTERVIEWS));
        this.interruptLabel = c.getString(c.getColumnIndex(Survey.COL_INTERRUPT_LABEL));
        this.hideGlobalQuota = c.getInt(c.getColumnIndex(Survey.COL_HIDE_GLOBAL_QUOTA)) != 0;
        this.interviewCountForMaxNumberOfInterviews = c.getInt(c.getColumnIndex(Survey.COL_INTERVIEW_COUNT_FOR_MAX_NUMBER_OF_INTERVIEWS));

        // 0 means it is not CAMI, 1 means it is CAMI, else we get the default value
        // from preferences which corresponds to the app general settings
        if (isCamiValue == 0)
            this.isCAMI = false;
        else if (isCamiValue == 1)
            this.isCAMI = true;
        else
            this.isCAMI = Preferences.isCAMI(context);

        try {
            // A null column gives an empty object. Text that isn't valid JSON is printed as a
            // stack trace and also replaced by an empty object, so properties ends up non-null on
            // either path.
            String properties = c.getString(c.getColumnIndex(Survey.COL_PROPERTIES));
            if (properties != null)
                this.properties = new JSONObject(properties);
            else
                this.properties = new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            this.properties = new JSONObject();
        }

    }

    public static Survey getById(Context context, long surveyId) {
        return (EntityManager.getById(context, Survey.class, surveyId));
    }

    /**
     * One placeholder: callers pass true to get surveys still waiting to be downloaded and false
     * to get downloaded ones.
     */
    private static final String BY_TO_DOWNLOAD_STATUS = COL_TODOWNLOAD + " = ?";

    public static List<Survey> getSurveysToDownload(Context c) {
        return EntityManager.findBy(c, Survey.class, BY_TO_DOWNLOAD_STATUS, true);
    }

    /**
     * <ul>
     * <li>- Check if all medias for a survey are available</li>
     * <li>- A media without an output file is marked as not downloaded, so that it will be downloaded again</li>
     * <li>- When a media was already previously reported invalid, we pass it</li>
     * </ul>
     *
     * @return the number of missing medias
     */
    public static int checkMedias(Context context, long surveyId) {
        // All media rows of the survey are checked again on every call; nothing is cached between
        // calls.
        final List<SurveyMedia> medias = SurveyMedia.findBySurvey(context, surveyId);
        int missingMedias = 0;
        for (SurveyMedia media : medias)
            // try to detect problems
            if (!media.getOutputFile().exists() && !sInvalidMedias.contains(media)) {
                media.setDownloaded(false);
                media.update(context);
                missingMedias++;
            }
        return missingMedias;
    }

    public static List<Survey> getAllSurveys(Context context) {
        return EntityManager.findAll(context, Survey.class);
    }

    public static List<Survey> getDownloadedSurveys(Context context) {
        return EntityManager.findBy(context, Survey.class, BY_TO_DOWNLOAD_STATUS, false);
    }

    /**
     * Return downloaded surveys with medias still to download
     *
     * @param context
     * @return a List with Survey for which at least one media has not been downloaded
     */
    public static List<Survey> getDownloadedSurveysWMTD(Context context) {
        List<Survey> downloadedSurveys = Survey.getDownloadedSurveys(context);
        Iterator<Survey> iterator = downloadedSurveys.iterator();
        while (iterator.hasNext()) {
            Survey survey = iterator.next();
            if (checkMedias(context, survey.getId()) == 0) {
                // all medias are downloaded
                iterator.remove();
            }
        }
        return downloadedSurveys;
    }

    /**
     * Return downloaded surveys without medias to download
     *
     * @param context
     * @return a List with Survey for which all the medias have been downloaded
     */
    public static List<Survey> getDownloadedSurveysWOMTD(Context context) {
        // The complement of getDownloadedSurveysWMTD: a survey is kept only when checkMedias
        // returns 0, so a survey with no media rows is kept here. The same flag resets happen on
        // this path too.
        List<Survey> downloadedSurveys = Survey.getDownloadedSurveys(context);
        Iterator<Survey> iterator = downloadedSurveys.iterator();
        while (iterator.hasNext()) {
            Survey survey = iterator.next();
            if (checkMedias(context, survey.getId()) == 0) {
                // all medias are downloaded
            } else {
                // at least one media is still being downloaded
                Log.d("Survey", "filtered " + survey.getTitle() + " because all medias are not ready");
                iterator.remove();
            }
        }
        return downloadedSurveys;
    }

}
