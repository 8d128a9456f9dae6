/*
 * Deletes every row of a table whose name is the first method argument: construction registers
 * "DELETE FROM ${param1}" with no WHERE under the method's id, and execute runs it and returns the
 * affected-row count widened to Long.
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

public class DeleteAllRepositoryExecutor extends AbstractRepositoryExecutor<Long> {

	public DeleteAllRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public DeleteAllRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public Long execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters,false);
		// delete returns an int count; the cast widens it to match the Long result type.
		return (long) getEntityManager().getSqlSessionTemplate().delete(getStatement(), parameterObject);
	}

	@Override
	protected void onBuildStatment() {
		StringBuilder sqlBuilder = new StringBuilder();
		// ${} substitutes the table name as raw SQL text, since identifiers cannot be bound as #{}
		// parameters.
		sqlBuilder.append("DELETE FROM ${").append(GENERIC_NAME_PREFIX).append("1} ");

		String id = getStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.DELETE;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new TextSqlNode(sql));
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Long.class);
	}

}
