package com.lanrolor.engine;

import java.io.Serializable;

/**
 * Hooks the script engine calls to build data sources, queries and destination questions. The ids
 * tie the calls together: executeQueryImpl runs the query that createQueryImpl registered under
 * the same id, and a destination question names its source through dataSourceId. addAnswerImpl
 * takes any Serializable ids.
 */
public interface ScriptMethod {

	/**
	 * Add Data Source Implementation.
	 * @param id Unique Id of the Data Source
	 * @param type Type of Data Source Column information
	 */
	public void addDataSourceImpl( Long id, String type );
	
	
	/**
	 * Creates a Query Implementation
	 * @param id Unique Id of the query, to be used on executeQuery
	 * @param queryType Type of query
	 * @param query Query to create
	 */
	public void createQueryImpl( Long id, Long queryType, String query );
	
	/**
	 * Executes a Query Implementation
	 * @param id Unique id of the query created by createQuery
	 */
	public void executeQueryImpl( Long id );
	
	
	/**
	 * Adds a destination question implementation, to be used to store the result of an executed query
	 * @param questionId Unique Id of the question
	 * @param questionLabel Label used to display the question
	 * @param dataSourceId Id of the Data Source containing the possible answers
	 */
	public void addDestinationQuestionImpl( Long questionId, String questionLabel, Long dataSourceId, Boolean multiple );
	
	/**
	 * Adds a destination question implementation, to be used to store the result of an executed query
	 * @param questionId Unique Id of the question
	 * @param questionLabel Label used to display the question
	 * @param dataSourceId Id of the Data Source containing the possible answers
	 */
	public void addDestinationQuestionImpl( Long questionId, String questionLabel, Long dataSourceId, Boolean multiple, String startLabel );
	
	/**
	 * Adds a destination answer implementation, to be used to register the answer selection
	 * @param questionId Unique Id of the question
	 * @param answerId Unique Id of the answer
	 */
	public void addAnswerImpl( Serializable questionId, Serializable answerId);
	
}
