package com.belvenix.interfaces;

/**
 * Some transaction managers, including Spring transaction managers, actually need a different object than the connection
 * in order to schedule the connection in a transaction and associate that connection with the current thread.
 */
public interface ISpringTransactionObjectProvider {

	/**
	 * Get the raw object needed for transaction management.  For most transaction managers, this is simply the connection
	 * type for the given datasource name.  Some transaction managers, such as Spring's DatasourceTransactionManager, need 
	 * a different value than the raw connection.
	 * 
	 * @param datasourceName - the name of the datasource
	 * @return an object suitable to pass to the transaction management infrastructure
	 * @throws Exception
	 */
	public Object getSpringTransactionObject(String datasourceName) throws Exception;
}
