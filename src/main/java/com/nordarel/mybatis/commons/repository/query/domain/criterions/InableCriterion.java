/*
 * Renders an IN or NOT IN test on the first mapped column of a property against a collection
 * value. Unlike the other criteria, toSql returns a dynamic node: static text for the column and
 * keyword, a foreach node that emits one placeholder per element inside parentheses, and the close
 * text, all wrapped in an if node. Equality and hash add the in/not-in flag to the base fields.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.IfSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 查询条件，包含匹配
 */
public class InableCriterion extends AbstractCriterion {

	private static final long serialVersionUID = -4303100182765458668L;

	/**
	 * 在范围内，true=IN false=NOT IN
	 */
	private boolean inable;

	/**
	 * The value is typed Iterable, and toSql reads it by the parameter name both for iteration and
	 * for its size property.
	 */
	public InableCriterion(Class<?> domainClass, String property, Iterable<?> value, boolean inable) {
		super(domainClass, property, value);
		this.inable = inable;
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		// Only the first mapped column is used; an empty column list throws
		// IndexOutOfBoundsException here.
		MybatisColumn column = columns.get(0);
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(operator).append(" ").append(getOpen());
		sqlBuilder.append(dialect.formatColumnName(column.getColumn())).append(" ").append(this.isInable() ? "IN" : "NOT IN").append(" ");
		List<SqlNode> contents = new ArrayList<>();
		contents.add(new StaticTextSqlNode(sqlBuilder.toString()));
		// The foreach iterates the collection found under parameterName, binding each element as
		// item and writing them comma-separated inside parentheses, so two elements give
		// (#{item},#{item}) before MyBatis renames each binding.
		contents.add(new ForEachSqlNode(config, new StaticTextSqlNode("#{item}"), parameterName, false, "index", "item", "(", ")", ","));
		// With no separator, join simply concatenates the close text and a space.
		contents.add(new StaticTextSqlNode(StringUtils.join(this.getClose(), " ")));
		// When the collection has no elements the whole fragment, operator included, is dropped
		// instead of rendering an empty IN ().
		return new IfSqlNode(new MixedSqlNode(contents), parameterName + ".size > 0");
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.getValue()).append(this.getProperty()).append(this.getDomainClass()).append(this.inable).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof InableCriterion)) {
			return false;
		}
		InableCriterion criterion = (InableCriterion) obj;
		return new EqualsBuilder()
				.append(this.getValue(), criterion.getValue())
				.append(this.getProperty(), criterion.getProperty())
				.append(this.getDomainClass(), criterion.getDomainClass())
				.append(this.inable, criterion.inable).isEquals();
	}

	public boolean isInable() {
		return inable;
	}

}
