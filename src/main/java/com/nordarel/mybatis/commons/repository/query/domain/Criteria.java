/*
 * Serializable sequence of Condition objects that can be iterated over.
 */
package com.nordarel.mybatis.commons.repository.query.domain;

import java.io.Serializable;

public interface Criteria<T> extends Iterable<Condition>,Serializable{

}
