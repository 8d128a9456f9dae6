/*
 * Renders a single-column comparison using a caller-supplied symbol placed between the formatted
 * column and the bound parameter, optionally wrapping both sides in the dialect's upper-case
 * function for case-insensitive matching. toSql reads the dialect and first mapped column through
 * AbstractCriterion, then writes operator, open text, column, symbol, placeholder and close text.
 * Equality and hash add the symbol and the ignore-case flag to the base fields.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 查询条件，比较匹配
 */
public class CompareCriterion extends AbstractCriterion {

	private static final long serialVersionUID = -7107993974980360314L;

	/**
	 * 大于或小于符号
	 */
	private String symbol;

	/**
	 * 是否忽略大小写
	 */
	private boolean ignoreCase;

	public CompareCriterion(Class<?> domainClass, String property, Object value, String symbol) {
		// Defaults to a case-sensitive comparison.
		this(domainClass, property, value, symbol, false);
	}

	public CompareCriterion(Class<?> domainClass, String property, Object value, String symbol, boolean ignoreCase) {
		super(domainClass, property, value);
		this.symbol = symbol;
		this.ignoreCase = ignoreCase;
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		// Only the first mapped column is compared; an empty list throws IndexOutOfBoundsException
		// here.
		MybatisColumn column = columns.get(0);
		String columnName = this.isIgnoreCase() ? dialect.upperFunction(dialect.formatColumnName(column.getColumn())) : dialect.formatColumnName(column.getColumn());
		// The placeholder binds the whole parameter directly, unlike EqCriterion, which builds one
		// path per column.
		String columnValue = "#{" + parameterName + "}";
		columnValue = this.isIgnoreCase() ? dialect.upperFunction(columnValue) : columnValue;
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(operator).append(" ").append(getOpen());
		sqlBuilder.append(columnName).append(" ");
		// The symbol is inserted as given, so with symbol > and no ignore-case the text is the
		// operator, open text, column, then > #{p0} and the close text, with spaces between the
		// parts.
		sqlBuilder.append(this.symbol).append(" ").append(columnValue).append(this.getClose()).append(" ");
		return new StaticTextSqlNode(sqlBuilder.toString());
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.getValue()).append(this.getProperty()).append(this.getDomainClass()).append(this.ignoreCase).append(this.symbol).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass instance with equal fields compares equal to a
		// CompareCriterion.
		if (!(obj instanceof CompareCriterion)) {
			return false;
		}
		CompareCriterion criterion = (CompareCriterion) obj;
		return new EqualsBuilder()
				.append(this.getValue(), criterion.getValue())
				.append(this.getProperty(), criterion.getProperty())
				.append(this.getDomainClass(), criterion.getDomainClass())
				.append(this.ignoreCase, criterion.ignoreCase)
				.append(this.symbol, criterion.symbol).isEquals();
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public String getSymbol() {
		return this.symbol;
	}
}
