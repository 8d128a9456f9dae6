/*
 * Renders a BETWEEN condition on the first mapped column of a property, binding the lower and
 * upper bounds from a nested Value object. toSql writes the operator, open text, column, and two
 * placeholders that read the start and end of the value stored under the parameter name. Equality
 * comes from AbstractCriterion, which compares the stored Value through its own equals.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 查询条件，区间匹配
 */
public class BetweenCriterion extends AbstractCriterion {

	private static final long serialVersionUID = -848217357470546782L;

	public BetweenCriterion(Class<?> domainClass, String property, Object startValue, Object endValue) {
		// Wraps both bounds in one Value so the base class stores a single object that MyBatis can
		// read as parameterName.start and parameterName.end.
		super(domainClass, property, new Value(startValue, endValue));
	}

	public BetweenCriterion(Class<?> domainClass, String property, Value value) {
		super(domainClass, property, value);
	}

	@Override
	public SqlNode toSql(Configuration config, String operator, String parameterName) {
		Dialect dialect = getDialect(config);
		List<MybatisColumn> columns = this.getColumns(config.getTypeHandlerRegistry(), parameterName);
		// Only the first column is used; an empty column list throws IndexOutOfBoundsException
		// here.
		MybatisColumn column = columns.get(0);
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(operator).append(" ").append(getOpen());
		sqlBuilder.append(dialect.formatColumnName(column.getColumn())).append(" BETWEEN #{");
		// With operator AND, empty open and close text and parameter name p0, the text is AND, the
		// formatted column, BETWEEN #{p0.start} AND #{p0.end}, then a trailing space.
		sqlBuilder.append(parameterName).append(".start").append("} AND #{");
		sqlBuilder.append(parameterName).append(".end").append("}").append(this.getClose()).append(" ");
		return new StaticTextSqlNode(sqlBuilder.toString());
	}

	/**
	 * 区间值对象
	 */
	public static class Value implements Serializable {

		private static final long serialVersionUID = 4536544818859362705L;

		/**
		 * 开始值
		 */
		private Object start;

		/**
		 * 结束值
		 */
		private Object end;

		public Value(Object start, Object end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * The start and end getters are what the .start and .end placeholders in toSql resolve to.
		 */
		public Object getStart() {
			return start;
		}

		public Object getEnd() {
			return end;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(this.start).append(this.end).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Value)) {
				return false;
			}
			Value value = (Value) obj;
			// Two ranges are equal when both start and end match, which lets BetweenCriterion
			// equality compare ranges by value.
			return new EqualsBuilder().append(this.start, value.start).append(this.end, value.end).isEquals();
		}
	}

}
