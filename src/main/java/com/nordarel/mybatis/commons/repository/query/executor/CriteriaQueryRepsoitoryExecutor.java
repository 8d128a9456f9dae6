/*
 * Runs a Criteria-filtered select whose shape follows the repository method's return type. During
 * construction onBuildListStatement inspects the return type, sets the count, page and collection
 * flags and registers the select. For page queries a second count statement with the same FROM and
 * WHERE is registered under a derived id. execute reads those flags to return a single Long, a
 * list, a Spring Data PageImpl built from the list plus a total, or the first row. The table name
 * comes from the second argument and the filter from the Criteria argument.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.domain.Criteria;
import com.nordarel.mybatis.commons.repository.query.domain.CriteriaSqlNode;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;
import org.apache.ibatis.session.Configuration;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class CriteriaQueryRepsoitoryExecutor<T> extends AbstractRepositoryExecutor<T> {
	/**
	 * These flags are set by onBuildListStatement while the superclass constructor runs; they have
	 * no initializers, so Java keeps those values afterwards, and adding "= false" here would
	 * reset them.
	 */
	private boolean pageQuery;
	private boolean countQuery;
	private boolean collectionQuery;
	private String countStatement;

	public CriteriaQueryRepsoitoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public CriteriaQueryRepsoitoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public T execute(Object... parameters) {
		// This map drives the main select for every kind of query; page queries build a second one
		// for the total.
		Object parameterObject = createParameterObject(parameters,false);
		if(isCountQuery()) {
			return getEntityManager().getSqlSessionTemplate().selectOne(getStatement(), parameterObject);
		}
		List<?> results = getEntityManager().getSqlSessionTemplate().selectList(getStatement(), parameterObject);
		if(isCollectionQuery()) {
			return (T)results;
		}
		
		if (isPageQuery()) {
			// The true flag goes to the resolver for the total query; the list results and the
			// Pageable come from the same arguments.
			parameterObject = createParameterObject(parameters,true);
			Long total = getEntityManager().getSqlSessionTemplate().selectOne(getCountStatement(), parameterObject);
			Pageable pageable = MybatisUtils.getPageable(parameters);
			return (T)new PageImpl<>(results, pageable, total);
		}

		// Single-entity return types get the first row, or null when nothing matched; any further
		// rows are ignored.
		return results.size() > 0 ? (T) results.get(0) : null;
	}

	@Override
	protected void onBuildStatment() {
		onBuildListStatement();
		if (isPageQuery()) {
			// Strips the namespace text from the list id and re-namespaces the remainder with a
			// "count-" prefix, giving the total query its own id.
			String statement = StringUtils.remove(getStatement(), getEntityManager().getCurrentNamespace());
			countStatement = getEntityManager().getNamespacedId("count-" + statement);
			onBuildCountStatment();
		}
	}

	protected void onBuildListStatement() {
		Class<?> returnType = getMethod().getReturnType();
		StringBuilder sqlBuilder = new StringBuilder();
		Class<?> resultType = null;
		String resultMapName = null;
		// long.class.isAssignableFrom matches only primitive long, so long and Long return types
		// both become counts with a Long result and no result map.
		if (Long.class.isAssignableFrom(returnType) || long.class.isAssignableFrom(returnType)) {// countQuery
			sqlBuilder.append("SELECT COUNT(*) ");
			resultType = Long.class;
			countQuery = true;
		} else {
			sqlBuilder.append("SELECT * ");
			resultType = getEntityManager().getEntityInformation().getJavaType();
			// Entity rows are mapped through a result map named after the entity's simple class
			// name.
			resultMapName = resultType.getSimpleName();

			// Page extends Slice, so Page and Slice returns both take the paging path, while List
			// and Set returns take the collection path.
			pageQuery = Slice.class.isAssignableFrom(returnType);
			collectionQuery = Collection.class.isAssignableFrom(returnType);
		}

		sqlBuilder.append("FROM ${").append(GENERIC_NAME_PREFIX).append("2} ");
		WhereSqlNode whereSqlNode = new WhereSqlNode(getEntityManager().getConfiguration(),
				new CriteriaSqlNode(getEntityManager().getConfiguration(), getCriteriaIndex()));

		List<SqlNode> contents = new ArrayList<SqlNode>();
		contents.add(new TextSqlNode(sqlBuilder.toString()));
		contents.add(whereSqlNode);

		MixedSqlNode sqlNode = new MixedSqlNode(contents);

		String id = getStatement();
		Configuration config = getEntityManager().getConfiguration();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(config, sqlNode);
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, resultMapName, resultType);
	}

	/**
	 * Mirrors the list statement's FROM and WHERE, so the total counts the same filtered rows the
	 * page is drawn from.
	 */
	protected void onBuildCountStatment() {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT COUNT(*) ");

		sqlBuilder.append("FROM ${").append(GENERIC_NAME_PREFIX).append("2} ");
		WhereSqlNode whereSqlNode = new WhereSqlNode(getEntityManager().getConfiguration(),
				new CriteriaSqlNode(getEntityManager().getConfiguration(), getCriteriaIndex()));

		List<SqlNode> contents = new ArrayList<SqlNode>();
		contents.add(new TextSqlNode(sqlBuilder.toString()));
		contents.add(whereSqlNode);

		MixedSqlNode sqlNode = new MixedSqlNode(contents);

		String id = getCountStatement();
		Configuration config = getEntityManager().getConfiguration();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSource sqlSource = new DynamicSqlSource(config, sqlNode);
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Long.class);
	}

	public int getCriteriaIndex() {
		int index = 1;
		for (Class<?> type : getMethod().getParameterTypes()) {
			if (Criteria.class.isAssignableFrom(type)) {
				break;
			}
			index++;
		}

		return index;
	}

	public boolean isPageQuery() {
		return pageQuery;
	}

	public boolean isCountQuery() {
		return countQuery;
	}

	public boolean isCollectionQuery() {
		return collectionQuery;
	}

	protected String getCountStatement() {
		return countStatement;
	}

	protected void setCountStatement(String countStatement) {
		this.countStatement = countStatement;
	}

}
