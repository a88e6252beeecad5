package com.lanrolor.survey.network;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class Request {
	private StringBuffer				url;
	private int								contentLength;
	private HashMap<String, String>			headers;
	/** Parameters send in URL as query String **/
	private HashMap<String, String[]>		getParameters;
	private HashMap<String, String[]>		postParameters;
	private Intent							responseIntent;
	private String							method;
	private byte[]							body;
	private boolean							needPackets;

	private int								tryCount		= 1;

	private long							id;

	private boolean							cancelable		= true;

	private boolean							savedToFile		= false;
	private File							fileOutput		= null;

	private InputStream						inputStream		= null;

	private long							uniqueId		= -1;

	public boolean useHeaderRequestId = true;

	public long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public boolean needPackets() {
		return needPackets;
	}

	public void setNeedPackets(boolean needPackets) {
		this.needPackets = needPackets;
	}

	public void setSavedToFile(boolean savedToFile, File file) {
		this.savedToFile = savedToFile;
		this.fileOutput = file;
	}

	public File getFileOutput() {
		return fileOutput;
	}

	public boolean isSavedToFile() {
		return savedToFile;
	}

	/**
	 * Request ID, compared in equals().
	 * It is set from the URL hash but it can be changed
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Set the number of allowed tries
	 * 
	 * @param tryCount
	 */
	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	/**
	 * Get the number of allowed tries
	 */
	public int getTryCount() {
		return tryCount;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setResponseIntent(Intent responseIntent) {
		this.responseIntent = responseIntent;
	}

	public Request(Intent responseIntent, String url) {
		this.url = new StringBuffer(url);
		this.id = url.hashCode();
		this.responseIntent = responseIntent;
		postParameters = new HashMap<String, String[]>();
		getParameters = new HashMap<String, String[]>();
		headers = new HashMap<String, String>();
		method = "GET";

	}

	public String getUrl() {
		return url.toString();
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public String getMethod() {
		return this.method;
	}

	/**
	 * Determines if a request can be canceled
	 */
	public boolean isCancelable() {
		return cancelable;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * Reset the request URL
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = new StringBuffer(url);
		this.id = url.hashCode();
	}

	public Intent getResponseIntent() {
		return responseIntent;
	}

	/**
	 * Add a new header to the request
	 * 
	 * @param key
	 * @param value
	 */
	public void putHeader(String key, String value) {
		headers.put(key, value);
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Parameters of the query string ?param1=var1&...
	 */
	public HashMap<String, String[]> getGetParameters() {
		return getParameters;
	}

	/**
	 * Parameters of the post
	 */
	public HashMap<String, String[]> getPostParameters() {
		return postParameters;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Add a post parameter
	 * 
	 * @param key
	 * @param value
	 */
	public void putPostParameter(String key, String[] value) {
		postParameters.put(key, value);
	}

	/**
	 * Add a get parameter
	 * 
	 * @param key
	 * @param value
	 */
	public void putGetParameter(String key, String[] value) {
		getParameters.put(key, value);
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		// needs to reset ContentLength
		try {
			contentLength = inputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.inputStream = inputStream;
	}

	public boolean equals(Object obj) {
		if (obj instanceof Request) {
			return ((Request) obj).getId() == id;
		} else if (obj instanceof RequestThread) {
			return ((RequestThread) obj).getRequest().equals(this);
		}

		return false;
	}
}
