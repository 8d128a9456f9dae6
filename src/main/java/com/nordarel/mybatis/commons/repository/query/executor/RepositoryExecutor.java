/*
 * Runs one repository operation on the call's arguments and returns its result.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

public interface RepositoryExecutor<T> {

	T execute(Object... parameters); 
	
}
