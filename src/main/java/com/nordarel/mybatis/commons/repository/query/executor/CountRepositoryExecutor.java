/*
 * Counts all rows of a table whose name is the first method argument: construction registers a
 * "SELECT COUNT(*) FROM ${param1}" statement under the method's id, and execute runs it with
 * selectOne and returns the Long.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;

import java.lang.reflect.Method;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class CountRepositoryExecutor extends AbstractRepositoryExecutor<Long>{

	public CountRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public CountRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public Long execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters,false);
		return getEntityManager().getSqlSessionTemplate().selectOne(getStatement(), parameterObject);
	}

	@Override
	protected void onBuildStatment() {
		// build count(*) statement
		StringBuilder sqlBuilder = new StringBuilder();
		// GENERIC_NAME_PREFIX is MyBatis's "param" prefix, and ${} substitutes the argument's text
		// into the SQL instead of binding it, which a table name requires.
		sqlBuilder.append("SELECT COUNT(*) ").append(" FROM ${").append(GENERIC_NAME_PREFIX).append("1} ");
		String id = getStatement();
		String sql =  sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new TextSqlNode(sql));
		// The Long.class result type lets selectOne return the count directly.
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Long.class);
	}
}
