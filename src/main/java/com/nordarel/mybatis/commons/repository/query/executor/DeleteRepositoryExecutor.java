/*
 * Deletes one entity's row by its primary key. Construction builds "DELETE FROM ${param2} WHERE"
 * with one equality per primary column, each bound with #{} to a path into the first argument, and
 * registers it under the method's id. execute runs it and returns the count as Long.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class DeleteRepositoryExecutor extends AbstractRepositoryExecutor<Long>{

	public DeleteRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public DeleteRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public Long execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters,false);
		return (long) getEntityManager().getSqlSessionTemplate().delete(getStatement(), parameterObject);
	}

	@Override
	protected void onBuildStatment() {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		StringBuilder sqlBuilder = new StringBuilder();
		//where
		StringBuilder whereBuilder = new StringBuilder();
		List<MybatisColumn> columns = getEntityManager().getEntityColumns(GENERIC_NAME_PREFIX + 1);
		MybatisColumn column =null;
		whereBuilder.append("WHERE ");
		for(Iterator<MybatisColumn> it = columns.iterator();it.hasNext();){
			column = it.next();
			// Only primary columns are matched, so a composite key yields one clause per key
			// column, joined with AND.
			if(column.isPrimary()){
				whereBuilder.append(generationManager.formatColumnName(column.getColumn())).append("=");
				// getParameterPath shortens the column's property path, e.g. "param1.type.id" to
				// "param1.id", so the value is read from the entity argument.
				whereBuilder.append("#{").append(getParameterPath(column)).append("} AND ");
			}
		}
		// Removes the trailing "AND " (four characters); at least one primary column is expected
		// for the WHERE to stay valid.
		whereBuilder.delete(whereBuilder.length()-4, whereBuilder.length());
		
		sqlBuilder.append("DELETE FROM ${").append(GENERIC_NAME_PREFIX).append("2} ")
			.append(whereBuilder.toString());

		String id = getStatement();
		String sql =  sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.DELETE;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new TextSqlNode(sql));
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Long.class);
	}

}
