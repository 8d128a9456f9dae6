/*
 * Answers whether a row exists for given primary key values by counting the matching rows.
 * onBuildStatment builds a COUNT(*) query whose WHERE clause compares every primary column to its
 * bound value. It reads the table name from the second call argument and registers the query under
 * getStatement() with a Long result. execute later runs that same statement id and turns the count
 * into a boolean.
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

public class ExistsRepositoryExecutor extends AbstractRepositoryExecutor<Boolean> {

	public ExistsRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public ExistsRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public Boolean execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters, false);
		Long count = getEntityManager().getSqlSessionTemplate().selectOne(getStatement(), parameterObject);
		// Any positive count is true: a count of 1 gives true, and 0 gives false.
		return count>0;
	}

	@Override
	protected void onBuildStatment() {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder whereBuilder = new StringBuilder();
		
		List<MybatisColumn> columns = getEntityManager().getEntityColumns(GENERIC_NAME_PREFIX + 1);
		Iterator<MybatisColumn> it = columns.iterator();
		MybatisColumn column = null;
		
		sqlBuilder.append("SELECT ").append("COUNT(*) ");
		
		whereBuilder.append("WHERE ");
		// Only primary columns add a condition, each followed by AND, so keys id and version give
		// "id=#{...} AND version=#{...} AND " before trimming.
		while(it.hasNext()){
			column = it.next();
			if(column.isPrimary()){
				whereBuilder.append(generationManager.formatColumnName(column.getColumn())).append("=");
				whereBuilder.append("#{").append(getParameterPath(column)).append("} AND ");
			}

		}

		// Drops the last four characters "AND ", leaving one trailing space, which assumes the
		// loop added at least one condition.
		whereBuilder.delete(whereBuilder.length()-4, whereBuilder.length());
		// ${param2} is replaced as text when the statement runs, so the table name comes from the
		// second argument rather than a bound value.
		sqlBuilder.append(" FROM ${").append(GENERIC_NAME_PREFIX).append(2).append("} ").append(whereBuilder.toString());
		
		String id = getStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(),new TextSqlNode(sql));
		
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType,MapperMethod.ParamMap.class,Long.class);
	}

}
