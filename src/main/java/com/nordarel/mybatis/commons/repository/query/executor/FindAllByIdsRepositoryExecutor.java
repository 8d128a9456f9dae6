/*
 * Loads every entity whose primary key is in a given collection of ids. onBuildStatment selects
 * every mapped column from the entity manager's table name and wraps the id filter in dynamic SQL
 * nodes. The filter is a row-value IN list over the primary columns when the first argument holds
 * ids, and a condition that matches nothing otherwise. The statement is registered under
 * getStatement() with the domain type's result map, and execute runs it by that id as a list
 * query.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.RegExUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.ChooseSqlNode;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.IfSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;
import org.apache.ibatis.session.Configuration;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class FindAllByIdsRepositoryExecutor<T> extends AbstractRepositoryExecutor<List<T>> {

	public FindAllByIdsRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public FindAllByIdsRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public List<T> execute(Object... parameters) {
		Object parameterObject = createParameterObject(parameters, false);
		
		// selectList returns an empty list rather than null when no rows match, as happens with
		// the 1=0 branch.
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
		StringBuilder idColumns = new StringBuilder();
		StringBuilder idValues = new StringBuilder();
		while(it.hasNext()){
			column = it.next();
			// Every column, primary or not, goes into the select list, and the comma below is
			// added only when another column follows.
			sqlBuilder.append(generationManager.formatColumnName(column.getColumn()));
			if(column.isPrimary()){
				// Every primary column joins the IN condition, each id giving a row of values, so a
				// composite key matches on all of its parts: path param1.key.groupId gives
				// #{id.groupId}, and a single id param1.id gives #{id}.
				idColumns.append(idColumns.length() > 0 ? "," : "").append(generationManager.formatColumnName(column.getColumn()));
				idValues.append(idValues.length() > 0 ? "," : "").append("#{")
						.append(RegExUtils.replaceFirst(column.getPropertyPath(), "^[^.]+\\.[^.]+", "id")).append("}");
			}
			if(it.hasNext()){
				sqlBuilder.append(",");
			}
		}
		// The table name is fixed here at build time from the entity manager, unlike the ${...}
		// table parameters the other executors substitute at run time.
		sqlBuilder.append(" FROM ").append(getEntityManager().getTablename());

		String id = getStatement();
		String sql = sqlBuilder.toString();
		Configuration config = getEntityManager().getConfiguration();
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		
		SqlNode textSqlNode = new StaticTextSqlNode(sql);
		// param1 names the id collection: the foreach iterates over it and the if test reads its
		// size.
		String parameter = GENERIC_NAME_PREFIX + 1;
		List<SqlNode> whereSqlNodes = new ArrayList<>();
		// Two primary columns a and b give "(a,b) in ", matched against rows such as
		// (#{id.a},#{id.b}).
		whereSqlNodes.add(new StaticTextSqlNode("(" + idColumns + ") in "));
		// Each element is bound as "(#{id})" inside "(...)", so ids [3, 7] give "(id) in ((?),(?))"
		// with two bound values.
		whereSqlNodes.add(new ForEachSqlNode(config, new StaticTextSqlNode("(" + idValues + ")"), parameter, false, "index", "id", "(",")", ","));
		// the id condition is only added when the id collection is not empty
		IfSqlNode ifSqlNode = new IfSqlNode(new MixedSqlNode(whereSqlNodes), parameter+".size > 0");
		// An empty collection gives "WHERE 1=0", so no row is selected.
		WhereSqlNode whereSqlNode = new WhereSqlNode(config, new ChooseSqlNode(List.of(ifSqlNode), new StaticTextSqlNode("1=0")));
		// The select text must come before the where node, which renders WHERE and the chosen
		// condition.
		List<SqlNode> contents = new ArrayList<>();
		contents.add(textSqlNode);
		contents.add(whereSqlNode);
		MixedSqlNode sqlNode = new MixedSqlNode(contents);
		
		SqlSource sqlSource = new DynamicSqlSource(config,sqlNode);
		// Rows map through the result map named after the domain class's simple name, so a class
		// User uses the map User.
		Class<?> domainClass = getEntityManager().getEntityInformation().getJavaType();
		String resultMapName =  domainClass.getSimpleName();
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType,MapperMethod.ParamMap.class,resultMapName,domainClass);
	}

}
