/*
 * Serves one page of entities together with the total row count. onBuildStatment registers two
 * statements, a select of every mapped column and a COUNT(*), and both read the table name from
 * the first argument as text. execute runs the list statement, then the count statement, and
 * combines the rows, the Pageable taken from the arguments and the total into a PageImpl.
 * countStatement is set during the build and holds the id that execute uses for the count.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class FindAllPageRepositoryExecutor<T> extends AbstractRepositoryExecutor<Page<T>> {

	/**
	 * Id of the count statement, which stays null until onBuildStatment runs.
	 */
	private String countStatement;

	public FindAllPageRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public FindAllPageRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public Page<T> execute(Object... parameters) {

		// get one page results
		Object parameterObject = createParameterObject(parameters, false);
		List<T> list = getEntityManager().getSqlSessionTemplate().selectList(getStatement(), parameterObject);

		// get all rows count
		parameterObject = createParameterObject(parameters, true);
		Long count = getEntityManager().getSqlSessionTemplate().selectOne(getCountStatement(), parameterObject);

		return new PageImpl<T>(list, MybatisUtils.getPageable(parameters), count);
	}

	@Override
	protected void onBuildStatment() {
		// The namespace text is removed from the list statement id, and the rest gets a count-
		// prefix before being namespaced again, so both statements share the namespace with
		// distinct ids.
		String statement = StringUtils.remove(getStatement(), getEntityManager().getCurrentNamespace());
		countStatement = getEntityManager().getNamespacedId("count-" + statement);
		// countStatement is assigned above before these calls, because onBuildCountStatement
		// registers under getCountStatement().
		onBuildListStatement();
		onBuildCountStatement();
	}

	protected void onBuildCountStatement() {
		StringBuilder sqlBuilder = new StringBuilder();
		// Gives "SELECT COUNT(*)  FROM ${param1} ", with the table name substituted when the
		// statement runs.
		sqlBuilder.append("SELECT ").append("COUNT(*) ").append(" FROM ${").append(GENERIC_NAME_PREFIX).append(1).append("} ");

		String id = getCountStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(),new TextSqlNode(sql));
		
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType,MapperMethod.ParamMap.class,Long.class);
	}

	protected void onBuildListStatement() {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		
		StringBuilder sqlBuilder = new StringBuilder();
		
		List<MybatisColumn> columns = getEntityManager().getEntityColumns(GENERIC_NAME_PREFIX + 1);
		Iterator<MybatisColumn> it = columns.iterator();
		MybatisColumn column = null;
		
		sqlBuilder.append("SELECT ");
		while(it.hasNext()){
			column = it.next();
			sqlBuilder.append(generationManager.formatColumnName(column.getColumn()));
			if(it.hasNext()){
				sqlBuilder.append(",");
			}
		}

		sqlBuilder.append(" FROM ${").append(GENERIC_NAME_PREFIX).append(1).append("} ");
		
		String id = getStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(),new TextSqlNode(sql));
		Class<?> domainClass = getEntityManager().getEntityInformation().getJavaType();
		String resultMapName =  domainClass.getSimpleName();
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType,MapperMethod.ParamMap.class,resultMapName,domainClass);
	}

	/**
	 * onBuildStatment assigns this field unconditionally, so a value set before the build runs is
	 * overwritten.
	 */
	protected void setCountStatement(String countStatement) {
		this.countStatement = countStatement;
	}

	protected String getCountStatement() {
		return countStatement;
	}

}
