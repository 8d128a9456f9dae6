/*
 * Renders an equality condition across every column mapped to a property, so a property spanning
 * several columns becomes column=placeholder pairs joined by AND. Each placeholder path is the
 * column's property path with the suffix from getRemove taken out, and the ignore-case flag wraps
 * both sides in the dialect's upper-case function. NotEqCriterion extends this class and reuses
 * its flag, equality and hash.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 查询条件，相等匹配
 */
public class EqCriterion extends AbstractCriterion {

	private static final long serialVersionUID = -3526166834634745659L;

	/**
	 * 是否忽略大小写
	 */
	private boolean ignoreCase;

	public EqCriterion(Class<?> domainClass, String property, Object value) {
		this(domainClass, property, value, false);
	}

	public EqCriterion(Class<?> domainClass, String property, Object value, boolean ignoreCase) {
		super(domainClass, property, value);
		this.ignoreCase = ignoreCase;
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		// remove is the last segment of the property with a leading dot; it is applied to each
		// column path below.
		String remove = this.getRemove();
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		Iterator<MybatisColumn> it = columns.iterator();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(operator).append(" ").append(getOpen());
		MybatisColumn column = null;
		String columnValue = null;
		String columnName = null;
		// With an empty column list the loop never runs, leaving only operator and open text and
		// no close text.
		while (it.hasNext()) {
			column = it.next();
			columnName = this.isIgnoreCase() ? dialect.upperFunction(dialect.formatColumnName(column.getColumn())) : dialect.formatColumnName(column.getColumn());
			// removeFirst treats remove as a regular expression and drops its first match; for a
			// path p0.id.a and property id, remove is .id and the placeholder becomes #{p0.a}.
			columnValue = "#{" + RegExUtils.removeFirst(column.getPropertyPath(), remove) + "}";
			columnValue = this.isIgnoreCase() ? dialect.upperFunction(columnValue) : columnValue;
			sqlBuilder.append(columnName).append("=").append(columnValue);
			// The close text and trailing space go only after the last column; earlier columns get
			// AND, so two columns give a=#{...} AND b=#{...}.
			if (!it.hasNext()) {
				sqlBuilder.append(this.getClose()).append(" ");
			} else {
				sqlBuilder.append(" AND ");
			}
		}
		return new StaticTextSqlNode(sqlBuilder.toString());
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.getValue()).append(this.getProperty()).append(this.getDomainClass()).append(this.ignoreCase).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass instance with the same fields compares equal.
		if (!(obj instanceof EqCriterion)) {
			return false;
		}
		EqCriterion criterion = (EqCriterion) obj;
		return new EqualsBuilder()
				.append(this.getValue(), criterion.getValue())
				.append(this.getProperty(), criterion.getProperty())
				.append(this.getDomainClass(), criterion.getDomainClass())
				.append(this.ignoreCase, criterion.ignoreCase).isEquals();
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}
}
