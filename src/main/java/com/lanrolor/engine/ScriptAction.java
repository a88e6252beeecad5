/*
 * Runs one interview of a survey script, built through getInstance, which keeps the newest object
 * in a static field. The object works on the case, answers, quotas and variables held by
 * ScriptInterpreter, and may also record the device id and the most accurate location fix.
 * readToNextStop starts a background thread that executes script lines from scriptIndex. The
 * thread stops when a question is shown, the script runs out, canContinue turns false or a read
 * fails. Results reach the registered EngineInterviewListener objects through runnables posted on
 * uiHandler. A stack of script indexes lets showPreviousQuestion step back, and the interview's
 * state moves into and out of the case's saved bytes through ScriptState.
 */
package com.lanrolor.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class ScriptAction extends ScriptInterpreter implements LocationListener
{
	/**
	 * Set under the lock in readToNextStop and cleared by RunnableScript on the script thread;
	 * volatile so showPreviousQuestion sees that reset.
	 */
	private volatile boolean isRunning = false;
	private LocationManager locationManager;
	private double altitude;
	private double latitude;
	private double longitude;
	/**
	 * Starts at Double.MAX_VALUE so the first fix is always smaller and gets accepted.
	 */
	private double precision;
	private String deviceId;
	/**
	 * Replaced by every getInstance call with arguments; the no-argument getInstance returns null
	 * before the first such call.
	 */
	private static ScriptAction instance = null;	

	private ScriptAction( Context context, EngineSurvey survey, EngineCase itemCase, List<? extends EngineCaseValue> caseValues, List<? extends EngineQuota> quotas, HashMap<String, Boolean> availableFeatures ) throws Exception {
		super( context, survey, caseValues, quotas, availableFeatures, itemCase );
		this.indexesBackStack = new Stack<>();
		this.mInterviewListeners = new HashSet<>();
		this.startInterview = System.currentTimeMillis();
		this.precision = Double.MAX_VALUE;

		if(survey.hasToSendDeviceId()){
			TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
			deviceId = tm.getDeviceId();
		}

		if(survey.hasToSendLocation()){
			// start gpstracking
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			this.locationManager = locationManager;

			// Both providers report to onLocationChanged every 10000 ms with a minimum distance of
			// 0, so updates come by time alone.
			locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER ,10000, 0, this );
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER ,10000, 0, this );
		}
	}

	/**
	 * Works in two passes. The first pass marks a question as multiple if one of its case values
	 * holds more than one JSON answer, or if the question occurs in more than one value. For
	 * example, "Q1" in two values each holding one answer is false after the first value and true
	 * after the second. The second pass creates any missing EngineQuestion and then saves and
	 * checks quotas for each value in turn.
	 */
	public void checkQuotasWithoutQuestion(){
		Map<String, Boolean> hasMultipleAnswersByQuestionInCase = new HashMap<String, Boolean>();
		for( EngineCaseValue caseValue : this.caseValues ){
			Boolean nb = hasMultipleAnswersByQuestionInCase.get(caseValue.getQuestion());
			try{
				JSONArray jsonAnswers = new JSONArray(caseValue.getAnswers());
				if(jsonAnswers.length() > 1){
					hasMultipleAnswersByQuestionInCase.put(caseValue.getQuestion(), true);	
				}else if(nb != null){
					hasMultipleAnswersByQuestionInCase.put(caseValue.getQuestion(), true);
				} else {
					hasMultipleAnswersByQuestionInCase.put(caseValue.getQuestion(), false);
				}
			}catch (JSONException e){
				// A value that fails to parse adds no entry for its question, so the second pass
				// treats that question as multiple.
				e.printStackTrace();
			}
		}

		for( EngineCaseValue caseValue : this.caseValues )
		{
			String questionName = caseValue.getQuestion();
			EngineQuestion question = this.questions.get( questionName );
			if( question == null )
			{
				Boolean multiple = hasMultipleAnswersByQuestionInCase.get(questionName);
				// No entry means none of this question's values parsed in the first pass; such
				// questions default to TYPE_MULTIPLE.
				if(multiple == null) multiple = true;
				question = new EngineQuestion( questionName, questionName, multiple ? EngineQuestion.TYPE_MULTIPLE : EngineQuestion.TYPE_UNIQUE );
				this.questions.put( questionName, question ); 
			}

			try {
				JSONArray jsonAnswers = new JSONArray(caseValue.getAnswers());
				String[] stringAnswers = new String[jsonAnswers.length()];
				for (int i = 0; i < jsonAnswers.length(); i++) {
					stringAnswers[i] = jsonAnswers.getString(i); 
				}			
				this.saveAnswer( question,  stringAnswers);
				checkQuotas( question );
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}


	public EngineCase getCase(){
		return this.itemCase;
	}

	public void stopListeningLocation(){
		if(this.locationManager!=null){
			this.locationManager.removeUpdates(this);
		}
	}

	public void addInterviewListener(EngineInterviewListener listener){
		mInterviewListeners.add(listener);
	}

	public void removeInterviewListener(EngineInterviewListener listener){
		mInterviewListeners.remove(listener);
	}

	public void updateCaseCallDate( long callDate ){
		// The new call date is written to storage at once.
		itemCase.setCallDate( callDate );
		itemCase.update( this.mContext );
	}	

	public static ScriptAction getInstance(){

		return ScriptAction.instance;
	}

	public static ScriptAction getInstance( Context context, EngineSurvey survey, EngineCase itemCase, List<? extends EngineCaseValue> caseValues, List<? extends EngineQuota> quotas,   HashMap<String, Boolean> availableFeatures ) throws Exception {
		ScriptAction.instance = new ScriptAction( context, survey, itemCase, caseValues, quotas, availableFeatures  );
		return ScriptAction.getInstance();
	}

	public void showCurrentQuestion()
	{
		this.uiHandler.post( new Runnable() 
		{
			public void run() 
			{
				showingQuestion = true;
				HashSet<EngineInterviewListener> listenersCopy = new HashSet<EngineInterviewListener>(mInterviewListeners);
				for(EngineInterviewListener listener : listenersCopy ){
					listener.showQuestion(currentQuestion );				
				}
			}
		});
	}

	public int getAnswerCount(){
		return this.answers.size();
	}

	/**
	 * Quotas with no questions are set to true at the start of the interview; quotas that have
	 * questions are left to checkQuotas.
	 */
	public void init(){
		for(EngineQuota quota : this.mQuotasMap.values() )
		{
			ArrayList<String> questionNames = quota.getQuestionsName();
			if(questionNames.size() == 0) this.setQuota( quota.getStratumId(), true );
		}
	}

	public boolean readToNextStop(){
		return this.readToNextStop(false); 
	}

	private void readToNextStopSync( boolean backAction ){
		if(showingQuestion){
			showingQuestion = false;
			if(!backAction){
				if(this.tempPreviousQuestionIndex != -1){
					this.indexesBackStack.add(this.tempPreviousQuestionIndex - 1);
				}else{
					this.indexesBackStack.add(scriptIndex - 1);
				}
				// Cleared so the next push falls back to scriptIndex unless the index is set
				// again.
				this.tempPreviousQuestionIndex = -1;
			}
		}
		String scriptLine;
		while(!aborded && !showingQuestion && canContinue ){

			scriptLine = null;
			try {
				scriptLine = scriptFile.getScriptAtLine( this.mContext, scriptIndex);
			} catch (Exception e) {
				e.printStackTrace();
				// A read exception aborts the interview rather than finishing it.
				aborded = true;
				break;
			}
			// A null line, from the end of the script, ends the interview with quotaReached false.
			if( scriptLine == null ) {
				this.endOfInterview( false );
				break;
			}
			this.executeCommand(scriptLine.trim());			
			// Advanced after the command runs, so while a question shows, scriptIndex - 1 is that
			// question's line.
			scriptIndex++;
		}
		// A stop through canContinue finishes the interview with quotaReached true.
		if(!this.canContinue){
			this.endOfInterview( true );
		}
		if( aborded ){
			this.aborted();
		}			
	}

	/**
	 * Carries the back flag into readToNextStopSync and resets isRunning in finally, so an
	 * exception during the read still lets a later readToNextStop start.
	 */
	class RunnableScript implements Runnable {

		private boolean backAction = false;

		public void setBackAction( boolean value ){
			this.backAction = value;
		}

		@Override
		public void run() {
			try{
				readToNextStopSync( this.backAction );
			}
			finally{
				isRunning = false;
			}
		}
	}

	/**
	 * Checks and sets isRunning inside the lock, so two callers cannot both start a read; the
	 * second gets false. The read runs on a new thread that asks for a 262144-byte stack (1024 *
	 * 256). The method returns true right away, before the read finishes.
	 */
	public boolean readToNextStop( boolean backAction ){
		synchronized( this ) {
			if(isRunning)return false;
			isRunning = true;
		}
		RunnableScript script = new RunnableScript();
		script.setBackAction( backAction );
		final long STACK_SIZE = (1024 * 256); // Bytes
		ThreadGroup group = new ThreadGroup("threadGroup");
		Thread thread = new Thread(group, script,"ScriptThread",STACK_SIZE);
		thread.start();
		return true;
	}

	/**
	 * Posted to uiHandler. If closing the audio recorder fails, the code reports the event and
	 * shows a toast, and the interview is still finished. The call date is reset to 0 and saved,
	 * every listener gets the answers, location and quotas, and then location updates stop.
	 */
	private void endOfInterview( final boolean quotaReached ){

		this.uiHandler.post( new Runnable() 
		{
			public void run() 
			{
				try{
					audioRecorder.close();
				}catch( Exception e ){
					BugSenseHandler.sendEvent("Exception handled in ScriptAction.endOfInterview()");
					Toast.makeText(mContext, "Error while saving audio record. The audio has not been recorded, but interview is successfully saved." , Toast.LENGTH_LONG).show();
				}
				itemCase.setCallDate(0);
				itemCase.update( mContext );
				HashSet<EngineInterviewListener> listenersCopy = new HashSet<EngineInterviewListener>(mInterviewListeners);
				for(EngineInterviewListener listener : listenersCopy ){
					listener.interviewFinished(quotaReached, startInterview, survey, deviceId,latitude,longitude,altitude,precision,answers,itemCase,mQuotasMap.values() );	
				}
				stopListeningLocation();
			}
		});
	}

	/**
	 * Cancels the recording and reports the interview as cancelled with saveInterviewState true
	 * and deleteInterview false.
	 */
	private void aborted(){
		this.uiHandler.post( new Runnable()
		{
			public void run()
			{
				try{
					audioRecorder.cancel();
				}catch( Exception e ){
					BugSenseHandler.sendEvent("Exception handled in ScriptAction.aborted()");
				};
				HashSet<EngineInterviewListener> listenersCopy = new HashSet<EngineInterviewListener>(mInterviewListeners);
				for(EngineInterviewListener listener : listenersCopy ){
					listener.interviewCanceled(true, false, startInterview, survey, deviceId,latitude,longitude,altitude,precision,answers,itemCase );
				}
				stopListeningLocation();
			}
		});
	}

	/**
	 * Without saveInterviewState, the answers are cleared and the case's saved state is erased and
	 * stored before the listeners run, so they receive an empty answer map.
	 */
	public void dispatchCanceled( final boolean saveInterviewState , final boolean deleteInterview )
	{
		this.uiHandler.post( new Runnable()
		{
			public void run()
			{
				audioRecorder.stop();
				if( !saveInterviewState ){
					answers.clear();
					itemCase.setSavedState(null);
					itemCase.update( mContext );
					audioRecorder.cancel();
				}
				HashSet<EngineInterviewListener> listenersCopy = new HashSet<EngineInterviewListener>(mInterviewListeners);
				for(EngineInterviewListener listener : listenersCopy ){
					listener.interviewCanceled(saveInterviewState, deleteInterview, startInterview, survey, deviceId, latitude,longitude,altitude,precision,answers,itemCase );
				}
				stopListeningLocation();
			}
		});
	}

	/**
	 * Does nothing while a read runs, when the survey has no back button, or when the stack is
	 * empty. It first pops every top entry equal to the current question line, with one revertVars
	 * per pop. It then pops the previous question line into scriptIndex and reverts once more, or
	 * once per subquestion when currentQuestion is a grid. Example: stack 3, 7 with scriptIndex 8
	 * pops 7 and then 3, and the read resumes from 3 with backAction true.
	 */
	public void showPreviousQuestion() 
	{
		if( isRunning ) return;
		if(survey != null && !survey.hasBackButton()) return;
		if(this.indexesBackStack.isEmpty())return;
		this.isFromBackAction = true; 
		int tmpShowQuestionIndex = scriptIndex - 1;			

		while(!indexesBackStack.isEmpty() && indexesBackStack.peek() == tmpShowQuestionIndex){
			tmpShowQuestionIndex = indexesBackStack.pop();
			revertVars();
		}
		if( !indexesBackStack.isEmpty() ){
			scriptIndex = indexesBackStack.pop();		
			if(currentQuestion.getType() == EngineQuestion.TYPE_GRID){
				// one revert per subquestion
				for(int i = 0; i < currentQuestion.getSubquestions().size();i++){
					revertVars();
				}
			}else{
				revertVars();
			}
		}
		this.readToNextStop( true ); 
	}

	public void pauseRecord(){
		audioRecorder.stop();
	}

	public void resumeRecord(){
		// Starts recording only when this variable holds Boolean true; a missing or non-Boolean
		// value leaves the recorder stopped.
		if(this.variables.containsKey("lanrolor-system-is-audio-recording") && this.variables.get("lanrolor-system-is-audio-recording") instanceof Boolean &&  (Boolean)this.variables.get("lanrolor-system-is-audio-recording") )
			audioRecorder.start();
	}

	public boolean hasPreviousQuestion(){
		return !indexesBackStack.isEmpty();
	}

	public EngineSurvey getCurrentSurvey() {
		return survey;
	}

	public EngineQuestion getCurrentQuestion() {
		return currentQuestion;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if(location.getAccuracy() < precision){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			altitude = location.getAltitude();
			precision = location.getAccuracy();
		}  
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Expects the case's saved bytes to deserialize into a ScriptState. When questions holds an
	 * "INTRO" with a script index of 0 or more, play resumes just after that line: an index of 4
	 * gives scriptIndex 5. In that case the back stack and the revert stacks keep their present
	 * values. Otherwise the saved index, current question and stacks are all restored.
	 */
	public void loadScriptState() {
		byte[] scriptStateBytes = this.itemCase.getSavedState();
		ScriptState scriptState = ScriptState.deserialize(scriptStateBytes);
		this.lastQ = scriptState.getLastQ();
		this.answers = scriptState.getAnswers();
		this.mQuotasMap = scriptState.getQuotas();
		this.variables = scriptState.getVariables();
		this.questions = scriptState.getQuestions();
		this.startInterview = scriptState.getStartInterview();
		EngineQuestion introQuestion = this.questions.get("INTRO");
		if (introQuestion != null && introQuestion.getScriptIndex() >= 0){
			this.currentQuestion = introQuestion;
			this.scriptIndex = introQuestion.getScriptIndex() + 1;	
		} else {
			this.scriptIndex = scriptState.getScriptIndex();
			this.currentQuestion = scriptState.getCurrentQuestion();
			this.indexesBackStack = scriptState.getIndexesBackStack();
			this.setVarRevertsStack = scriptState.getSetVarRevertsStack();
			this.currentSetVarReverts = scriptState.getCurrentSetVarReverts();
		}
		// A saved folder path prepares the recorder there again, and resumeRecord restarts it only
		// if the recording flag is set.
		if(scriptState.audioRecordFolder != null){
			audioRecorder.prepare(new File(scriptState.audioRecordFolder));
			this.resumeRecord();
		}
	}

	/**
	 * Stores references to the live state, serializes them into the case and saves the case. lastQ
	 * becomes scriptIndex - 1 when the back stack is empty, for example 9 at scriptIndex 10;
	 * otherwise it keeps the lastQ loaded earlier.
	 */
	public void saveScriptState() {		
		ScriptState scriptState = new ScriptState();
		scriptState.setAnswers(this.answers);
		scriptState.setCurrentQuestion(this.currentQuestion);
		scriptState.setCurrentSetVarReverts(this.currentSetVarReverts);
		scriptState.setIndexesBackStack(this.indexesBackStack);
		scriptState.setQuestions(this.questions);
		scriptState.setScriptIndex(this.scriptIndex);
		scriptState.setSetVarRevertsStack(this.setVarRevertsStack);
		scriptState.setStartInterview(this.startInterview);
		scriptState.setVariables(this.variables);
		scriptState.setQuotas(this.mQuotasMap);

		if( this.indexesBackStack.isEmpty() ){
			scriptState.setLastQ( scriptIndex - 1 );
		} else {
			scriptState.setLastQ( this.lastQ );
		}

		if(audioRecorder.folder != null){
			scriptState.audioRecordFolder = audioRecorder.folder.getAbsolutePath();
		}
		byte[] scriptStateBytes = scriptState.serialize();						
		this.itemCase.setSavedState(scriptStateBytes);
		this.itemCase.update( this.mContext );					
	}
}
