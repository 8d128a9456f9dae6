/*
 * Base for executors that each tie one repository method to a MyBatis mapped statement they
 * generate and register themselves. The Method constructor stores the entity manager and method
 * and builds a parameter-name resolver for that method. It then derives the statement id and calls
 * the subclass hook onBuildStatment, all during construction. So subclasses register their SQL
 * before their own constructor bodies run, and at call time they read the id back through
 * getStatement and turn call arguments into a parameter map with createParameterObject.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.repository.query.parser.MybatisCommonsParamNameResolver;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public abstract  class AbstractRepositoryExecutor<T> implements RepositoryExecutor<T>{
	private MybatisEntityManager entityManager;
	private MybatisCommonsParamNameResolver resolver;
	private Method method;
	private String statement;

	public AbstractRepositoryExecutor(MybatisEntityManager entityManager,Class<?> repositoryClass,String method,Class<?>... type) {
		this(entityManager, MethodUtils.getMatchingMethod(repositoryClass, method, type));
	}
	
	public AbstractRepositoryExecutor(MybatisEntityManager entityManager,Method method) {
		this.entityManager = entityManager;
		this.method = method;
		this.resolver = new MybatisCommonsParamNameResolver(getEntityManager().getConfiguration(), getMethod());
		
		// Must come after the field assignments, because the hook reads getMethod,
		// getEntityManager and the resolver.
		buildStatement();
	}

	public MybatisEntityManager getEntityManager() {
		return entityManager;
	}

	public MybatisCommonsParamNameResolver getResolver() {
		return resolver;
	}

	public Method getMethod() {
		return method;
	}

	private void buildStatement() {
		// For findBy(String, Criteria) the raw id is "findBy-String-Criteria#Repository", so
		// overloads differ by their parameter simple names.
		StringBuilder idBuilder = new StringBuilder();
		idBuilder.append(getMethod().getName());
 		Class<?>[] types = getMethod().getParameterTypes();
		if(types != null) {
			for(Class<?> type : types) {
				idBuilder.append("-").append(type.getSimpleName());
			}
		}
		idBuilder.append("#Repository");
		statement = getEntityManager().getNamespacedId(idBuilder.toString());
		
		// Runs after statement is assigned so the hook can read and extend getStatement().
		onBuildStatment();
	}

	protected abstract void onBuildStatment();
	/**
	 * 获取像age这样的属性字段，返回type.age|mapper.age这样的参数路径 
	 */
	protected String getParameterPath(MybatisColumn column) {
		// Keeps the text before the first dot and everything from the second dot on:
		// "param1.type.age" gives "param1" + ".age", while a single-dot path such as "param1.age"
		// keeps only "param1".
		StringBuilder result = new StringBuilder();
		int firstIndex = StringUtils.indexOf(column.getPropertyPath(), ".");
		int secondIndex = StringUtils.indexOf(column.getPropertyPath(), ".", firstIndex + 1);
		result.append(StringUtils.substring(column.getPropertyPath(), 0, firstIndex));
		if (secondIndex > -1) {
			result.append(StringUtils.substring(column.getPropertyPath(), secondIndex));
		}
		return result.toString();
	}
	
	protected String getStatement() {
		return statement;
	}

	protected void setStatement(String statement) {
		this.statement = statement;
	}

	protected Object createParameterObject(Object[] parameters,boolean isPageCount) {
		return getResolver().getNamedParams(parameters,isPageCount);
	}
	
}
