/*
 * Renders a regular-expression match across every column mapped to a property, leaving the regex
 * syntax itself to the dialect's buildRegexSql. Column and placeholder building follow
 * EqCriterion, including stripping the getRemove suffix from each property path, but there is no
 * ignore-case option. Multiple columns are joined with AND, and equality and hash cover only the
 * base value, property and domain class.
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
 * 查询条件，正则匹配
 */
public class RegexCriterion extends AbstractCriterion {

	private static final long serialVersionUID = -3526166834634745659L;

	public RegexCriterion(Class<?> domainClass, String property, Object value) {
		super(domainClass, property, value);
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		String remove = this.getRemove();
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		Iterator<MybatisColumn> it = columns.iterator();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(operator).append(" ").append(getOpen());
		MybatisColumn column = null;
		String columnValue = null;
		String columnName = null;
		while (it.hasNext()) {
			column = it.next();
			columnName = dialect.formatColumnName(column.getColumn());
			columnValue = "#{" + RegExUtils.removeFirst(column.getPropertyPath(), remove) + "}";
			// The dialect receives the formatted column and the #{...} placeholder text and
			// returns the whole match expression for one column.
			sqlBuilder.append(dialect.buildRegexSql(columnName, columnValue));
			// Close text follows only the last column; an empty column list leaves just operator
			// and open text.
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
		return new HashCodeBuilder().append(this.getValue()).append(this.getProperty()).append(this.getDomainClass()).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass instance with equal base fields compares equal.
		if (!(obj instanceof RegexCriterion)) {
			return false;
		}
		RegexCriterion criterion = (RegexCriterion) obj;
		return new EqualsBuilder()
				.append(this.getValue(), criterion.getValue())
				.append(this.getProperty(), criterion.getProperty())
				.append(this.getDomainClass(), criterion.getDomainClass()).isEquals();
	}
}
