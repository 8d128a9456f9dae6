/*
 * Holds the domain class, property path and value shared by the criterion subclasses, plus
 * optional open and close text that each subclass's toSql places before and after its condition.
 * Subclasses ask getColumns for the mapped columns of the property, getDialect for column
 * formatting, and getRemove for the suffix they strip from column property paths to build
 * placeholder paths. Equality and hash here cover value, property and domain class only, so open
 * and close text play no part in them.
 */
package com.nordarel.mybatis.commons.repository.query.domain.criterions;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;
import com.nordarel.mybatis.commons.repository.query.domain.Criterion;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandlerRegistry;

/**
 * 抽象查询条件
 */
public abstract class AbstractCriterion implements Criterion {

	/**
	 * 对应的领域类
	 */
	private Class<?> domainClass;

	/**
	 * 参照的属性
	 */
	private String property;

	/**
	 * 参照的值
	 */
	private Object value;

	/**
	 * sql的开始部分
	 */
	private String open = "";

	/**
	 * sql的结尾部分
	 */
	private String close = "";

	/**
	 * 构造器
	 * @param domainClass 领域类
	 * @param property 参照属性
	 * @param value 参照值
	 */
	public AbstractCriterion(Class<?> domainClass, String property, Object value) {
		this.domainClass = domainClass;
		this.property = property;
		this.value = value;
	}

	@Override
	public List<MybatisColumn> getColumns(TypeHandlerRegistry typeHandlerRegistry, String prefix) {
		// Delegates column lookup to MybatisColumn with the stored domain class and property; the
		// prefix passed in is the parameter name that toSql receives.
		return MybatisColumn.getColumns(typeHandlerRegistry, this.domainClass, this.getProperty(), prefix);
	}

	public Dialect getDialect(Configuration config) {
		// Requires the MyBatis Configuration to be a MybatisCommonsConfiguration; any other
		// Configuration fails here with a ClassCastException.
		return ((MybatisCommonsConfiguration) config).getDialect();
	}

	@Override
	public String getProperty() {
		return property;
	}

	@Override
	public Object getValue() {
		return value;
	}

	protected String getRemove() {
		// For property user.address, lastIndexOf gives 4, so dotIndex is 5 and the result is
		// .address; with no dot lastIndexOf gives -1, dotIndex becomes 0 and the whole property
		// follows the leading dot.
		int dotIndex = StringUtils.lastIndexOf(this.getProperty(), ".") + 1;
		return "." + StringUtils.substring(this.getProperty(), dotIndex);
	}

	public Class<?> getDomainClass() {
		return domainClass;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public String getClose() {
		return close;
	}

	public void setClose(String close) {
		this.close = close;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.value).append(this.property).append(this.domainClass).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Passes only when obj's class is this object's class or a subclass of it.
		if (!getClass().isAssignableFrom(obj.getClass())) {
			return false;
		}
		AbstractCriterion criterion = (AbstractCriterion) obj;
		return new EqualsBuilder().append(this.value, criterion.value).append(this.property, criterion.property).append(this.domainClass, criterion.domainClass).isEquals();
	}
}
