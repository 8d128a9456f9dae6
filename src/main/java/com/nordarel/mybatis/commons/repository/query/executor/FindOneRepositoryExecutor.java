/*
 * Loads a single entity by its primary key values. onBuildStatment selects every mapped column and
 * adds a WHERE clause comparing each primary column to its bound value. It takes the table name
 * from the second argument as text and registers the statement with the domain type's result map.
 * execute runs it by the same id through selectOne.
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

public class FindOneRepositoryExecutor<T> extends AbstractRepositoryExecutor<T> {

	public FindOneRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public FindOneRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public T execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters, false);
		// MyBatis selectOne returns null when no row matches and throws when more than one row
		// does.
		return getEntityManager().getSqlSessionTemplate().selectOne(getStatement(), parameterObject);
	}

	@Override
	protected void onBuildStatment() {

		GenerationManager generationManager = getEntityManager().getGenerationManager();
		
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder whereBuilder = new StringBuilder();
		
		List<MybatisColumn> columns = getEntityManager().getEntityColumns(GENERIC_NAME_PREFIX + 1);
		Iterator<MybatisColumn> it = columns.iterator();
		MybatisColumn column = null;
		
		sqlBuilder.append("SELECT ");
		
		whereBuilder.append("WHERE ");
		while(it.hasNext()){
			column = it.next();
			sqlBuilder.append(generationManager.formatColumnName(column.getColumn()));
			// Primary columns also feed the WHERE clause, each ending in AND, so a key id gives
			// "id=#{...} AND ".
			if(column.isPrimary()){
				whereBuilder.append(generationManager.formatColumnName(column.getColumn())).append("=");
				whereBuilder.append("#{").append(getParameterPath(column)).append("} AND ");
			}
			if(it.hasNext()){
				sqlBuilder.append(",");
			}
		}

		// Removes the final four characters "AND ", so a single key column gives "WHERE id=#{...}
		// ", which means at least one primary column is expected.
		whereBuilder.delete(whereBuilder.length()-4, whereBuilder.length());
		// ${param2} names the table as text at run time, while the key values stay bound through
		// #{...}.
		sqlBuilder.append(" FROM ${").append(GENERIC_NAME_PREFIX).append(2).append("} ").append(whereBuilder.toString());
		
		String id = getStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(),new TextSqlNode(sql));
		Class<?> domainClass = getEntityManager().getEntityInformation().getJavaType();
		String resultMapName =  domainClass.getSimpleName();
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType,MapperMethod.ParamMap.class,resultMapName,domainClass);
	}
	
}
