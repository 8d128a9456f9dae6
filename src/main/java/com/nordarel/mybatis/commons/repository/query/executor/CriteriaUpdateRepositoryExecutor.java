/*
 * Updates rows matched by a Criteria with column values taken from an entity. Construction
 * registers one statement under the namespaced id "_defaultCriteriaUpdate", built as UPDATE
 * ${param2} SET <entity columns> followed by a Criteria WHERE. execute passes the first three
 * arguments to defaultUpdate, which binds them and runs the update. It returns the entity argument
 * rather than the row count.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumnSqlNode;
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

public class CriteriaUpdateRepositoryExecutor<T> extends AbstractRepositoryExecutor<T> {

	private String updateStatement;

	public CriteriaUpdateRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public CriteriaUpdateRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public T execute(Object... parameters) {
		// Expects at least three arguments: the entity comes first, and the table name, read
		// through ${param2}, comes second.
		Object entity = parameters[0];
		defaultUpdate(entity, parameters[1], parameters[2]);
		return (T) entity;
	}

	@Override
	protected void onBuildStatment() {
		// Unlike getStatement(), this id does not depend on the method, so every instance built in
		// the same namespace registers under the same id.
		updateStatement = getEntityManager().getNamespacedId("_defaultCriteriaUpdate");
		// build update statement
		buildUpdateStatement();
	}

	protected Object defaultUpdate(Object... parameters) {
		Object entity = parameters[0];
		Object parameterObject = createParameterObject(parameters,false);
		getEntityManager().getSqlSessionTemplate().update(updateStatement, parameterObject);
		return entity;
	}

	protected void buildUpdateStatement() {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		StringBuilder sqlBuilder = new StringBuilder();
		List<SqlNode> contents = new ArrayList<SqlNode>();
		// Columns are looked up with the "param1" prefix so their property paths read values from
		// the first argument, the entity.
		List<MybatisColumn> columns = getEntityManager().getEntityColumns(GENERIC_NAME_PREFIX + 1);
		sqlBuilder.append("UPDATE ${").append(GENERIC_NAME_PREFIX).append("2} SET ");
		contents.add(new TextSqlNode(sqlBuilder.toString()));
		WhereSqlNode whereSqlNode = new WhereSqlNode(getEntityManager().getConfiguration(), 
				new CriteriaSqlNode(getEntityManager().getConfiguration(),getCriteriaIndex()));
		// Renders the SET assignments joined by commas, between the UPDATE text and the WHERE
		// node; the list order is the SQL order.
		contents.add(new MybatisColumnSqlNode(generationManager, columns, ","));
		contents.add(whereSqlNode);

		String id = updateStatement;
		SqlCommandType sqlCommandType = SqlCommandType.UPDATE;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new MixedSqlNode(contents));
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Integer.class);
	}

	/**
	 * Same 1-based Criteria lookup as in the other Criteria executors, e.g. (Object, String,
	 * Criteria) gives 3.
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
