/*
 * Deletes rows matching a Criteria argument from a table named by the second argument.
 * Construction registers "DELETE FROM ${param2}" followed by a WHERE built from the Criteria
 * parameter that getCriteriaIndex locates. execute binds the arguments and returns the delete
 * count widened from int to Long.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.domain.Criteria;
import com.nordarel.mybatis.commons.repository.query.domain.CriteriaSqlNode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class CriteriaDeleteRepositoryExecutor extends AbstractRepositoryExecutor<Long>{

	public CriteriaDeleteRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public CriteriaDeleteRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public Long execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters,false);
		// SqlSession.delete returns an int; the cast widens it for the Long result.
		return (long) getEntityManager().getSqlSessionTemplate().delete(getStatement(), parameterObject);
	}

	@Override
	protected void onBuildStatment() {
		StringBuilder sqlBuilder = new StringBuilder();
		List<SqlNode> contents = new ArrayList<SqlNode>();
		// WhereSqlNode prepends WHERE only when the criteria node renders text, and trims a
		// leading AND or OR from that text.
		WhereSqlNode whereSqlNode = new WhereSqlNode(getEntityManager().getConfiguration(), new CriteriaSqlNode(getEntityManager().getConfiguration(),getCriteriaIndex()));
		sqlBuilder.append("DELETE FROM ${").append(GENERIC_NAME_PREFIX).append("2} ");
		contents.add(new TextSqlNode(sqlBuilder.toString()));
		contents.add(whereSqlNode);
		
		String id = getStatement();
		SqlCommandType sqlCommandType = SqlCommandType.DELETE;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new MixedSqlNode(contents));
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Long.class);
	}

	
	/**
	 * Returns the 1-based position of the first parameter assignable to Criteria, matching
	 * MyBatis's param1, param2 names: (String, Criteria) gives 2, and with no Criteria parameter
	 * it gives the parameter count plus one.
	 */
	public int getCriteriaIndex() {
		int index = 1;
		for(Class<?> type : getMethod().getParameterTypes()) {
			if(Criteria.class.isAssignableFrom(type)) {
				break;
			}
			index ++;
		}
		
		return index;
	}
}
