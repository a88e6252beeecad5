/*
 * Holds an interview's script position, answers, quotas, questions, variables, back stack and
 * variable-revert stacks as one Serializable object. ScriptAction fills it and reads it back
 * through the setters and getters. serialize writes the whole object into a byte array with Java
 * serialization, and deserialize reads one back. Neither method throws: serialize returns null on
 * an IOException, and deserialize returns null on any exception.
 */
package com.lanrolor.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Stack;

public class ScriptState implements Serializable {
	/**
	 * Saved cases hold bytes written with this id; changing it makes deserialize return null for
	 * them.
	 */
	private static final long serialVersionUID = -3127084595871456521L;

	protected int scriptIndex = 0;

	public int getLastQ() {
		return lastQ;
	}

	public void setLastQ(int lastQ) {
		this.lastQ = lastQ;
	}

	/**
	 * Set by saveScriptState: the last executed line when the back stack is empty, else the value
	 * loaded before.
	 */
	protected int lastQ;
	protected LinkedHashMap<String, EngineAnswer> answers;
	protected HashMap<Long, EngineQuota> quotas;
	protected EngineQuestion currentQuestion;
	private Hashtable<String, EngineQuestion> questions;
	protected Hashtable<String, Serializable> variables;
	private Stack<Integer> indexesBackStack;
	protected Stack<Stack<EngineSetVarRevert>> setVarRevertsStack;
	protected Stack<EngineSetVarRevert> currentSetVarReverts;
	private long startInterview;
	private long endInterview;
	/**
	 * Absolute path of the recording folder, or null when none was set; loadScriptState turns it
	 * back into a File.
	 */
	public String audioRecordFolder;
	
	/**
	 * Every object reachable from the fields must be Serializable. Otherwise writeObject throws
	 * NotSerializableException, an IOException, and the method returns null.
	 */
	public byte[] serialize(){
		ByteArrayOutputStream bos;
		byte[] scriptStateBytes = null;
		try {
			bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos) ; 
			oos.writeObject(this);
			scriptStateBytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return scriptStateBytes;		
	}

	/**
	 * A null array or bytes of another class raise an exception inside the try, so the method
	 * returns null instead of throwing.
	 */
	public static ScriptState deserialize(byte[] data){		
		ScriptState scriptState = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream( bis );
			scriptState = (ScriptState)ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return scriptState;
	}
	public LinkedHashMap<String, EngineAnswer> getAnswers() {
		return answers;
	}
	public EngineQuestion getCurrentQuestion() {
		return currentQuestion;
	}
	public Stack<EngineSetVarRevert> getCurrentSetVarReverts() {
		return currentSetVarReverts;
	}

	public long getEndInterview() {
		return endInterview;
	}
	public Stack<Integer> getIndexesBackStack() {
		return indexesBackStack;
	}
	public Hashtable<String, EngineQuestion> getQuestions() {
		return questions;
	}
	public int getScriptIndex() {
		return scriptIndex;
	}
	public Stack<Stack<EngineSetVarRevert>> getSetVarRevertsStack() {
		return setVarRevertsStack;
	}
	public long getStartInterview() {
		return startInterview;
	}
	public Hashtable<String, Serializable> getVariables() {
		return variables;
	}
	public void setAnswers(LinkedHashMap<String, EngineAnswer> answers) {
		this.answers = answers;
	}
	public void setCurrentQuestion(EngineQuestion currentQuestion) {
		this.currentQuestion = currentQuestion;
	}
	public void setCurrentSetVarReverts(
			Stack<EngineSetVarRevert> currentSetVarReverts) {
		this.currentSetVarReverts = currentSetVarReverts;
	}
	public void setEndInterview(long endInterview) {
		this.endInterview = endInterview;
	}
	public void setIndexesBackStack(Stack<Integer> indexesBackStack) {
		this.indexesBackStack = indexesBackStack;
	}
	public void setQuestions(Hashtable<String, EngineQuestion> questions) {
		this.questions = questions;
	}
	public void setScriptIndex(int scriptIndex) {
		this.scriptIndex = scriptIndex;
	}
	public void setSetVarRevertsStack(
			Stack<Stack<EngineSetVarRevert>> setVarRevertsStack) {
		this.setVarRevertsStack = setVarRevertsStack;
	}
	public void setStartInterview(long startInterview) {
		this.startInterview = startInterview;
	}
	public void setVariables(Hashtable<String, Serializable> variables) {
		this.variables = variables;
	}
	
	public HashMap<Long, EngineQuota> getQuotas() {
		return quotas;
	}

	public void setQuotas(HashMap<Long, EngineQuota> quotas) {
		this.quotas = quotas;
	}
}
