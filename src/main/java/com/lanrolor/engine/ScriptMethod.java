package com.lanrolor.engine;

import java.io.Serializable;

/**
 * Hooks the script engine calls to build data sources, queries and destination questions. The ids
 * tie the calls together: executeQueryImpl runs the query that createQueryImpl registered under
 * the same id, and a destination question names its query through queryId. addAnswerImpl
 * takes any Serializable question name and value.
 */
public interface ScriptMethod {

	/**
	 * Add Data Source Implementation.
	 * @param dataSourceId Unique Id of the Data Source
	 * @param url URL of the Data Source file
	 */
	public void addDataSourceImpl( Long dataSourceId, String url );
	
	
	/**
	 * Creates a Query Implementation
	 * @param queryId Unique Id of the query, to be used on executeQuery
	 * @param dataSourceId Id of the Data Source the query reads
	 * @param queryString Query to create
	 */
	public void createQueryImpl( Long queryId, Long dataSourceId, String queryString );
	
	/**
	 * Executes a Query Implementation
	 * @param queryId Unique id of the query created by createQuery
	 */
	public void executeQueryImpl( Long queryId );
	
	
	/**
	 * Adds a destination question implementation, to be used to store the result of an executed query
	 * @param queryId Id of the query whose result the question receives
	 * @param questionName Name of the destination question
	 * @param columnIndex Index of the result column copied as the answer, or -1 for the whole result
	 * @param showId False to leave the first column out of the displayed columns
	 */
	public void addDestinationQuestionImpl( Long queryId, String questionName, Long columnIndex, Boolean showId );
	
	/**
	 * Adds a destination question implementation, to be used to store the result of an executed query
	 * @param queryId Id of the query whose result the question receives
	 * @param questionName Name of the destination question
	 * @param columnIndex Index of the result column copied as the answer, or -1 for the whole result
	 * @param showId False to leave the first column out of the displayed columns
	 * @param separator Text shown between a column name and its value
	 */
	public void addDestinationQuestionImpl( Long queryId, String questionName, Long columnIndex, Boolean showId, String separator );
	
	/**
	 * Adds a destination answer implementation, to be used to register the answer selection
	 * @param questionName Name of the question
	 * @param value Value added to the question's answer
	 */
	public void addAnswerImpl( Serializable questionName, Serializable value);
	
}
