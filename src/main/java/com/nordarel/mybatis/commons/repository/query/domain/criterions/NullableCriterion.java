/*
 * Renders an IS NULL or IS NOT NULL test on the first mapped column of a property, with the
 * boolean flag stored as the criterion value. No parameter is bound; the parameter name only
 * serves as the prefix for column lookup. Equality and hash are inherited from AbstractCriterion.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.util.List;

import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 查询条件，判断是否为空
 */
public class NullableCriterion extends AbstractCriterion {

	private static final long serialVersionUID = 4743335248460136355L;

	public NullableCriterion(Class<?> domainClass, String property, boolean nullable) {
		// The boolean is autoboxed to Boolean, which toSql casts back; true selects IS NULL and
		// false IS NOT NULL.
		super(domainClass, property, nullable);
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		Boolean nullable = (Boolean) this.getValue();
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		// An empty column list throws IndexOutOfBoundsException here.
		MybatisColumn column = columns.get(0);
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(operator).append(" ").append(getOpen());
		sqlBuilder.append(dialect.formatColumnName(column.getColumn())).append(" ");
		sqlBuilder.append(nullable ? "IS NULL" : "IS NOT NULL").append(this.getClose()).append(" ");
		return new StaticTextSqlNode(sqlBuilder.toString());
	}

}
