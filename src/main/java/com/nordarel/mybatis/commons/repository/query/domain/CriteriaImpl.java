/*
 * Turns parallel operator and criterion lists into an ordered list of Conditions, exposed only by
 * iteration, with equality and hash code both computed from that list.
 */
package com.nordarel.mybatis.commons.repository.query.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CriteriaImpl<T> implements Criteria<T> {
  private static final long serialVersionUID = 3905851275520295618L;
  private List<Condition> conditions = new ArrayList<>();

  public CriteriaImpl(List<String> opts, List<Criterion> criterions) {
    init(opts, criterions);
  }

  @Override
  public Iterator<Condition> iterator() {
    return conditions.iterator();
  }

  /**
   * Iteration is driven by opts, and each operator takes the next criterion. criterions must be at
   * least as long, or cit.next() throws NoSuchElementException, and any extra criteria are
   * dropped. A null list yields no conditions.
   */
  private void init(List<String> opts, List<Criterion> criterions) {
    if (opts == null || criterions == null) return;
    Iterator<String> oit = opts.iterator();
    Iterator<Criterion> cit = criterions.iterator();
    while (oit.hasNext()) {
      conditions.add(new Condition(oit.next(), cit.next()));
    }
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(conditions).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof CriteriaImpl)) return false;
    CriteriaImpl<T> criteria = (CriteriaImpl<T>) obj;
    return new EqualsBuilder().append(conditions, criteria.conditions).isEquals();
  }

}
