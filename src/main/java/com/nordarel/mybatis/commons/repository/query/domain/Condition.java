/*
 * Immutable pair of an operator string and a Criterion, with value equality over both fields.
 */
package com.nordarel.mybatis.commons.repository.query.domain;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Condition implements Serializable{
	
	private static final long serialVersionUID = 8308869290808479306L;
	private String operator;
	private Criterion criterion;
	
	public Condition(String operator, Criterion criterion) {
		super();
		this.operator = operator;
		this.criterion = criterion;
	}

	public String getOperator() {
		return operator;
	}

	public Criterion getCriterion() {
		return criterion;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal conditions hash alike; both builders
		// accept null fields.
		return new HashCodeBuilder()	
		.append(operator)
		.append(criterion)
		.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// instanceof lets a subclass instance equal a Condition with the same operator and
		// criterion.
		if (!(obj instanceof Condition)) {
			return false;
		}
		Condition cond = (Condition) obj;
		return new EqualsBuilder()
		.append(operator,cond.operator)
		.append(criterion,cond.criterion)
		.isEquals();
	}

}
