/*
 * Renders the negation of EqCriterion's multi-column equality: each mapped column becomes
 * column!=placeholder, with the pairs grouped inside parentheses. Placeholder paths, ignore-case
 * handling and removal of the getRemove suffix follow EqCriterion, and equality and hash are
 * inherited from it unchanged.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.RegExUtils;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 查询条件，不相等匹配
 */
public class NotEqCriterion extends EqCriterion {

	private static final long serialVersionUID = 4773848919098944750L;

	public NotEqCriterion(Class<?> domainClass, String property, Object value) {
		super(domainClass, property, value);
	}

	public NotEqCriterion(Class<?> domainClass, String property, Object value, boolean ignoreCase) {
		super(domainClass, property, value, ignoreCase);
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		String remove = this.getRemove();
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		Iterator<MybatisColumn> it = columns.iterator();
		StringBuilder sqlBuilder = new StringBuilder();
		// The opening parenthesis follows the open text so the OR group stays together when this
		// condition is combined with others through the operator.
		sqlBuilder.append(operator).append(" ").append(getOpen()).append("(");
		MybatisColumn column = null;
		String columnValue = null;
		String columnName = null;
		while (it.hasNext()) {
			column = it.next();
			columnName = this.isIgnoreCase() ? dialect.upperFunction(dialect.formatColumnName(column.getColumn())) : dialect.formatColumnName(column.getColumn());
			// For a path p0.id.a and property id, the .id match is removed, giving #{p0.a}.
			columnValue = "#{" + RegExUtils.removeFirst(column.getPropertyPath(), remove) + "}";
			columnValue = this.isIgnoreCase() ? dialect.upperFunction(columnValue) : columnValue;
			// The columns are joined by OR in parentheses, so a row matches when any column differs
			// from its value. For example: "(a!=#{p0.a} OR b!=#{p0.b})".
			sqlBuilder.append(columnName).append("!=").append(columnValue);
			// The closing parenthesis goes before the close text, mirroring the order of open text
			// and opening parenthesis at the start.
			if (!it.hasNext()) {
				sqlBuilder.append(")").append(this.getClose()).append(" ");
			} else {
				sqlBuilder.append(" OR ");
			}
		}
		return new StaticTextSqlNode(sqlBuilder.toString());
	}

}
