/*
 * Describes a downloadable survey through public metadata fields and flags, an optional JSON
 * properties object, per-name counters, and the location of its script file in the app's files
 * directory. Subclasses define update, which takes a Context and returns an int.
 */
package com.lanrolor.engine;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import org.json.JSONObject;

public abstract class EngineSurvey {
	private static final String TAG = EngineSurvey.class.getSimpleName();
	public static final String PROPERTY_HIDE_CASE_ID = "hideCaseId";

	protected long id;
	public String title;
	public String version;
	public boolean toDownload;
	@Deprecated
	public byte[] script;
	public int interviewCount;
	public int size;
	public boolean hasAutoNext;
	public boolean hasBackButton;
	public boolean allowManualAppointments;
	public boolean canCreateCase;
	public boolean isCAMI;
	public int maxNumberOfInterviews;
	public int interviewCountForMaxNumberOfInterviews;
	public boolean sendDeviceId;
	public boolean sendLocation;
	public JSONObject properties;
	private Hashtable<String, Integer> statSurvey = new Hashtable<String, Integer>();
	public String interruptLabel;
	public boolean hideGlobalQuota;

	/**
	 * Returns the default when properties is null, when the key is absent, or when opt gives null.
	 * A key stored as JSON null gives JSONObject.NULL rather than the default. The cast is
	 * unchecked.
	 */
	public <T> T getProperty(String property, T defaultValue){
		return (T)(properties != null && properties.has(property) && properties.opt(property) != null
				? properties.opt(property) : defaultValue);
	}

	public abstract int update(Context context);

	public EngineSurvey() {
	}

	/**
	 * properties, interruptLabel and hideGlobalQuota are not set here, so getProperty returns
	 * defaults until properties is assigned.
	 */
	public EngineSurvey(long id, String title, String version, boolean toDownload,
						byte[] script, int interviewCount, int size, boolean hasAutoNext, boolean hasBackButton,
						boolean allowManualAppointments, boolean sendDeviceId, boolean sendLocation,
						boolean canCreateCase, boolean isCAMI, int maxNumberOfInterviews, int interviewCountForMaxNumberOfInterviews) {
		this.id = id;
		this.version = version;
		this.toDownload = toDownload;
		this.title = title;
		this.script = script;
		this.interviewCount = interviewCount;
		this.size = size;
		this.hasAutoNext = hasAutoNext;
		this.hasBackButton = hasBackButton;
		this.allowManualAppointments = allowManualAppointments;
		this.sendDeviceId = sendDeviceId;
		this.sendLocation = sendLocation;
		this.canCreateCase = canCreateCase;
		this.isCAMI = isCAMI;
		this.maxNumberOfInterviews = maxNumberOfInterviews;
		this.interviewCountForMaxNumberOfInterviews = interviewCountForMaxNumberOfInterviews;
	}

	public File getScriptFile(Context pContext) {
		return getScriptFile(pContext, true);
	}

	public File getScriptFile(Context pContext, boolean verifyIfOldSurveyFileExists) {
		// For id 12 and version "3" this is 12_3.vsf, and the fallback is 12.vsf.
		File res = new File(pContext.getFilesDir(), id + "_" + version + ".vsf");
		// The fallback is returned even if it does not exist either, so callers have to check
		// exists themselves.
		if(!res.exists() && verifyIfOldSurveyFileExists) {
			// no script for this version, fallback to older version script file
			res = new File(pContext.getFilesDir(), id + ".vsf");
		}
		return res;
	}

	public boolean hasToSendDeviceId() {
		return sendDeviceId;
	}

	public boolean hasToSendLocation() {
		return sendLocation;
	}

	/**
	 * The first call for a name stores 1 and each later call adds 1.
	 */
	public void add(String pName) {
		if (statSurvey.containsKey(pName)) {
			Integer val = statSurvey.get(pName);

			val = val + 1;
			statSurvey.put(pName, val);
		} else {
			statSurvey.put(pName, 1);
		}
	}

	public Integer readStat(String pName) {
		// A name that has never been counted reads as 0.
		return statSurvey.containsKey(pName) ? statSurvey.get(pName) : 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long pId) {
		id = pId;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return version;
	}

	public boolean isToDownload() {
		return toDownload;
	}

	@Deprecated
	public byte[] getScript(Context pContext) throws Exception {
		// When no script bytes are held in memory, it returns a new array of length size, read
		// from the start of the script file found by getScriptFile with the old-version fallback.
		if ((this.script == null) || (this.script.length == 0)) {
			FileInputStream fis = new FileInputStream(getScriptFile(pContext));

			byte[] b = new byte[this.size];
			fis.read(b);
			fis.close();
			return b;
		}
		return this.script;
	}

	public int getInterviewCount() {
		return interviewCount;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setToDownload(boolean toDownload) {
		this.toDownload = toDownload;
	}

	public void setScript(byte[] script) {
		this.script = script;
	}

	public void setInterviewCount(int interviewCount) {
		this.interviewCount = interviewCount;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean hasAutoNext() {
		return hasAutoNext;
	}

	public boolean hasBackButton() {
		return hasBackButton;
	}

	public boolean allowManualAppointments() {
		return allowManualAppointments;
	}

	public boolean canCreateCase() {
		return canCreateCase;
	}

	public void setCanCreateCase(boolean canCreateCase) {
		this.canCreateCase = canCreateCase;
	}

	public boolean isCAMI() {
		return isCAMI;
	}

	public void setCAMI(boolean CAMI) {
		isCAMI = CAMI;
	}

	public int getMaxNumberOfInterviews() {
		return maxNumberOfInterviews;
	}

	public void setMaxNumberOfInterviews(int maxNumberOfInterviews) {
		this.maxNumberOfInterviews = maxNumberOfInterviews;
	}

	public int getInterviewCountForMaxNumberOfInterviews() {
		return interviewCountForMaxNumberOfInterviews;
	}

	public void setInterviewCountForMaxNumberOfInterviews(int interviewCountForMaxNumberOfInterviews) {
		this.interviewCountForMaxNumberOfInterviews = interviewCountForMaxNumberOfInterviews;
	}
}
