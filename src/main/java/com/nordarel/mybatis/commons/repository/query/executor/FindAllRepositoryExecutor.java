/*
 * Loads every row of a table as entities. onBuildStatment builds a select of all mapped columns,
 * taking the table name from the first argument as text, and registers it under getStatement()
 * with the domain type's result map. execute then runs that id as a list query.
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

public class FindAllRepositoryExecutor<T> extends AbstractRepositoryExecutor<List<T>> {

	public FindAllRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public FindAllRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public List<T> execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters, false);
		
		return getEntityManager().getSqlSessionTemplate().selectList(getStatement(), parameterObject);
	}

	@Override
	protected void onBuildStatment() {
		
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		
		StringBuilder sqlBuilder = new StringBuilder();
		
		List<MybatisColumn> columns = getEntityManager().getEntityColumns(GENERIC_NAME_PREFIX + 1);
		Iterator<MybatisColumn> it = columns.iterator();
		MybatisColumn column = null;
		
		sqlBuilder.append("SELECT ");
		while(it.hasNext()){
			column = it.next();
			// Columns come out in the order getEntityColumns returns them, separated by commas, so
			// columns id and name give "SELECT id,name".
			sqlBuilder.append(generationManager.formatColumnName(column.getColumn()));
			if(it.hasNext()){
				sqlBuilder.append(",");
			}
		}

		// ${param1} is replaced as plain text when the statement runs instead of being bound as a
		// JDBC parameter, so the first argument supplies the table name.
		sqlBuilder.append(" FROM ${").append(GENERIC_NAME_PREFIX).append(1).append("} ");
		
		String id = getStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(),new TextSqlNode(sql));
		Class<?> domainClass = getEntityManager().getEntityInformation().getJavaType();
		// The result map is looked up by the domain class's simple name.
		String resultMapName =  domainClass.getSimpleName();
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType,MapperMethod.ParamMap.class,resultMapName,domainClass);
	}

}
