package com.lanrolor.survey.network;

import android.content.Context;
import android.content.Intent;

import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;

/**
 * Handles requests between server
 */
public class RequestManager implements AppConstants
{
	private static RequestManager 	instance;
	public Context 				context;
	private ResponseHandler 		responseHandler;
		
	/**
	 * Internal constructor used to construct the singleton instance 
	 * @param 	context to manage
	 */
	private RequestManager(Context context)
	{
		this.context = context;
		responseHandler = ResponseHandler.getInstance(context);
	}
	
	/**
	 * Returns the unique instance of the singleton object
	 */
	public static RequestManager getInstance(Context context)
	{
		if(instance == null)
			instance = new RequestManager(context);
		
		instance.context = context;
		
		// Disable HTTP keep-alive
		System.setProperty("http.keepAlive", "false");
		
		return instance;
	}
	
	/**
	 * Internal class which handles Result of requests done to server
	 */
	public static class Result
	{
		public Result(int status)
		{
			this(status, -1);
		}
		
		public Result(int status, int uniqueIdStatus)
		{
			this.status = status;
			this.uniqueIdStatus = uniqueIdStatus;
		}
		
		public int status;
		int uniqueIdStatus = -1;
	}
	
	/**
	 * Process a request to the server
	 * @param request to run
	 */
	public Result doRequest(Request request)
	{
		if(request.getResponseIntent() == null)
		{
			throw new IllegalArgumentException("Response Intent can't be null");
		}		
		
		RequestThread requestThread = new RequestThread(request, this);

		requestThread.run();

		Result result =  responseHandler.parseResponse(requestThread.status, requestThread.responseBytes, request.getResponseIntent());

		publishResponse(result.status, request.getResponseIntent());

		return result;
	}
	
	/**
	 * Send a broadcast to log upload progress
	 * @param i intent to broadcast
	 * @param progress already uploaded
	 * @param length total to upload
	 */
	public void publishUploadProgress(Intent i, int progress, int length){
		i.setAction(INTENT_ACTION_NETWORK_UPLOAD_PROGRESS);
		i.addCategory(context.getString(R.string.app_name));
		i.setPackage(context.getPackageName());
		i.putExtra(INTENT_EXTRA_PROGRESS_STATUS, progress);
		i.putExtra(INTENT_EXTRA_PROGRESS_LENGTH, length);
		context.sendBroadcast(i);
	}
	
	/**
	 * Send a broadcast to log download progress
	 * @param i intent to broadcast
	 * @param total bytes downloaded
	 * @param length of bytes to download
	 */
	public void publishDownloadProgress(Intent i, int total, int length){
		i.setAction(INTENT_ACTION_NETWORK_DOWNLOAD_PROGRESS);
		i.addCategory(context.getString(R.string.app_name));
		i.setPackage(context.getPackageName());
		i.putExtra(INTENT_EXTRA_PROGRESS_STATUS, total);
		i.putExtra(INTENT_EXTRA_PROGRESS_LENGTH, length);
		context.sendBroadcast(i);
	}
	
	/**
	 * Send a broadcast with the response status
	 * @param status received from response
	 * @param i intent to broadcast
	 */
	public void publishResponse(int status, Intent i)
	{
		i.setAction(INTENT_ACTION_NETWORK_RESPONSE);
		i.addCategory(context.getString(R.string.app_name));		
		i.setPackage(context.getPackageName());
		i.putExtra(INTENT_EXTRA_RESPONSE_STATUS, status);
		context.sendBroadcast(i);
	}
	
	/**
	 * Send a broadcast when beginning a request
	 * @param i intent to broadcast
	 */
	public void publishStart(Intent i)
	{
		i.setAction(INTENT_ACTION_NETWORK_START);
		i.addCategory(context.getString(R.string.app_name));
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
}
