/*
 * Collects filter conditions for one domain type as a fluent chain and turns them into a Criteria.
 * Each helper builds a criterion for the builder's domain class and may store open and close
 * strings on it. It then hands the criterion to or() or and(), which add the joining operator and
 * the criterion to two parallel lists at the same position. build() passes both lists to
 * CriteriaImpl, which pairs them index by index into Conditions in call order. The builder keeps
 * its lists after build(), so later calls extend any later build but not a Criteria already
 * returned.
 */
package com.nordarel.mybatis.commons.repository.query.domain;

import com.nordarel.mybatis.commons.repository.query.domain.criterions.BetweenCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.CompareCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.EqCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.InableCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.NotEqCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.NullableCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.RegexCriterion;

import java.util.ArrayList;
import java.util.List;

public class CriteriaBuilder<T> {
  /**
   * Domain type handed to every criterion this builder creates; it is not checked for null here.
   */
  private Class<T>        domainClass;
  /**
   * Operator markers stored in operators. Each criterion gets exactly one, including the first,
   * even though no condition comes before it; what toSql does with that leading operator decides
   * the output.
   */
  public static final String OR        = "OR";
  public static final String AND       = "AND";
  /**
   * Criteria in call order. Index i pairs with operators at index i, so the two lists must only
   * grow together through or() and and().
   */
  private List<Criterion> criterions = new ArrayList<Criterion>();
  /**
   * Joining operators, each either OR or AND, kept at the same length as criterions.
   */
  private List<String>    operators  = new ArrayList<String>();

  /**
   * Both lists start empty, so build() on a fresh builder yields a Criteria with no conditions.
   */
  public CriteriaBuilder(Class<T> domainClass) {
    this.domainClass = domainClass;
  }

  /**
   * Equality test joined with OR. The value goes to EqCriterion unchanged; this builder does no
   * null or type handling of it.
   */
  public CriteriaBuilder<T> orEq(String property, Object value) {
    return or(new EqCriterion(domainClass, property, value));
  }

  /**
   * The strings are set on the criterion, not on the builder, so they travel with this single
   * condition into the built Criteria. How they are rendered is up to that criterion's toSql.
   */
  public CriteriaBuilder<T> orEq(String property, Object value, String open, String close) {
    EqCriterion eq = new EqCriterion(domainClass, property, value);
    eq.setOpen(open);
    eq.setClose(close);
    return or(eq);
  }

  /**
   * AND counterpart of orEq; apart from the operator recorded, the queued criterion is the same.
   */
  public CriteriaBuilder<T> andEq(String property, Object value) {
    return and(new EqCriterion(domainClass, property, value));
  }

  public CriteriaBuilder<T> andEq(String property, Object value, String open, String close) {
    EqCriterion eq = new EqCriterion(domainClass, property, value);
    eq.setOpen(open);
    eq.setClose(close);
    return and(eq);
  }

  /**
   * ignoreCase goes to EqCriterion's four-argument constructor. The overloads without the flag use
   * the three-argument constructor instead.
   */
  public CriteriaBuilder<T> orEq(String property, Object value, boolean ignoreCase) {
    return or(new EqCriterion(domainClass, property, value, ignoreCase));
  }

  public CriteriaBuilder<T> orEq(String property, Object value, boolean ignoreCase,
                                 String open, String close) {
    EqCriterion eq = new EqCriterion(domainClass, property, value, ignoreCase);
    eq.setOpen(open);
    eq.setClose(close);
    return or(eq);
  }

  public CriteriaBuilder<T> andEq(String property, Object value, boolean ignoreCase) {
    return and(new EqCriterion(domainClass, property, value, ignoreCase));
  }

  public CriteriaBuilder<T> andEq(String property, Object value, boolean ignoreCase,
                                  String open, String close) {
    EqCriterion eq = new EqCriterion(domainClass, property, value, ignoreCase);
    eq.setOpen(open);
    eq.setClose(close);
    return and(eq);
  }

  /**
   * Inequality test. NotEqCriterion takes the same arguments as EqCriterion, so each Eq overload
   * has a NotEq twin that differs only in the criterion class.
   */
  public CriteriaBuilder<T> orNotEq(String property, Object value) {
    return or(new NotEqCriterion(domainClass, property, value));
  }

  public CriteriaBuilder<T> orNotEq(String property, Object value, String open, String close) {
    NotEqCriterion neq = new NotEqCriterion(domainClass, property, value);
    neq.setOpen(open);
    neq.setClose(close);
    return or(neq);
  }

  public CriteriaBuilder<T> andNotEq(String property, Object value) {
    return and(new NotEqCriterion(domainClass, property, value));
  }

  public CriteriaBuilder<T> andNotEq(String property, Object value, String open, String close) {
    NotEqCriterion neq = new NotEqCriterion(domainClass, property, value);
    neq.setOpen(open);
    neq.setClose(close);
    return and(neq);
  }

  public CriteriaBuilder<T> orNotEq(String property, Object value, boolean ignoreCase) {
    return or(new NotEqCriterion(domainClass, property, value, ignoreCase));
  }

  public CriteriaBuilder<T> orNotEq(String property, Object value, boolean ignoreCase,
                                    String open, String close) {
    NotEqCriterion neq = new NotEqCriterion(domainClass, property, value, ignoreCase);
    neq.setOpen(open);
    neq.setClose(close);
    return or(neq);
  }

  public CriteriaBuilder<T> andNotEq(String property, Object value, boolean ignoreCase) {
    return and(new NotEqCriterion(domainClass, property, value, ignoreCase));
  }

  public CriteriaBuilder<T> andNotEq(String property, Object value, boolean ignoreCase,
                                     String open, String close) {
    NotEqCriterion neq = new NotEqCriterion(domainClass, property, value, ignoreCase);
    neq.setOpen(open);
    neq.setClose(close);
    return and(neq);
  }

  /**
   * Range test on one property. startValue and endValue are passed in that order and are not
   * compared or swapped here, so passing 10 then 5 produces exactly that range.
   */
  public CriteriaBuilder<T> orBetween(String property, Object startValue, Object endValue) {
    return or(new BetweenCriterion(domainClass, property, startValue, endValue));
  }

  public CriteriaBuilder<T> orBetween(String property, Object startValue, Object endValue,
                                      String open, String close) {
    BetweenCriterion bc = new BetweenCriterion(domainClass, property, startValue, endValue);
    bc.setOpen(open);
    bc.setClose(close);
    return or(bc);
  }

  public CriteriaBuilder<T> andBetween(String property, Object startValue, Object endValue) {
    return and(new BetweenCriterion(domainClass, property, startValue, endValue));
  }

  public CriteriaBuilder<T> andBetween(String property, Object startValue, Object endValue,
                                       String open, String close) {
    BetweenCriterion bc = new BetweenCriterion(domainClass, property, startValue, endValue);
    bc.setOpen(open);
    bc.setClose(close);
    return and(bc);
  }

  /**
   * A third NullableCriterion argument of true selects the null test; the IsNotNull methods pass
   * false. No value is supplied because the test needs none.
   */
  public CriteriaBuilder<T> orIsNull(String property) {
    return or(new NullableCriterion(domainClass, property, true));
  }

  public CriteriaBuilder<T> orIsNull(String property, String open, String close) {
    NullableCriterion nc = new NullableCriterion(domainClass, property, true);
    nc.setOpen(open);
    nc.setClose(close);
    return or(nc);
  }

  public CriteriaBuilder<T> andIsNull(String property) {
    return and(new NullableCriterion(domainClass, property, true));
  }

  public CriteriaBuilder<T> andIsNull(String property, String open, String close) {
    NullableCriterion nc = new NullableCriterion(domainClass, property, true);
    nc.setOpen(open);
    nc.setClose(close);
    return and(nc);
  }

  /**
   * Same criterion class as orIsNull, with the flag set to false.
   */
  public CriteriaBuilder<T> orIsNotNull(String property) {
    return or(new NullableCriterion(domainClass, property, false));
  }

  public CriteriaBuilder<T> orIsNotNull(String property, String open, String close) {
    NullableCriterion nc = new NullableCriterion(domainClass, property, false);
    nc.setOpen(open);
    nc.setClose(close);
    return or(nc);
  }

  public CriteriaBuilder<T> andIsNotNull(String property) {
    return and(new NullableCriterion(domainClass, property, false));
  }

  public CriteriaBuilder<T> andIsNotNull(String property, String open, String close) {
    NullableCriterion nc = new NullableCriterion(domainClass, property, false);
    nc.setOpen(open);
    nc.setClose(close);
    return and(nc);
  }

  /**
   * Comparisons share CompareCriterion and differ only in the operator text given as its fourth
   * argument: < here, then <=, > and >= for the Lte, Gt and Gte families.
   */
  public CriteriaBuilder<T> orLt(String property, Object value) {
    return or(new CompareCriterion(domainClass, property, value, "<"));
  }

  public CriteriaBuilder<T> orLt(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "<");
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andLt(String property, Object value) {
    return and(new CompareCriterion(domainClass, property, value, "<"));
  }

  public CriteriaBuilder<T> andLt(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "<");
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  public CriteriaBuilder<T> orLte(String property, Object value) {
    return or(new CompareCriterion(domainClass, property, value, "<="));
  }

  public CriteriaBuilder<T> orLte(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "<=");
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andLte(String property, Object value) {
    return and(new CompareCriterion(domainClass, property, value, "<="));
  }

  public CriteriaBuilder<T> andLte(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "<=");
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  public CriteriaBuilder<T> orGt(String property, Object value) {
    return or(new CompareCriterion(domainClass, property, value, ">"));
  }

  public CriteriaBuilder<T> orGt(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, ">");
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andGt(String property, Object value) {
    return and(new CompareCriterion(domainClass, property, value, ">"));
  }

  public CriteriaBuilder<T> andGt(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, ">");
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  /**
   * For example, orGte("age", 18) queues operator OR with a CompareCriterion holding property age,
   * value 18 and operator text >=.
   */
  public CriteriaBuilder<T> orGte(String property, Object value) {
    return or(new CompareCriterion(domainClass, property, value, ">="));
  }

  public CriteriaBuilder<T> orGte(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, ">=");
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andGte(String property, Object value) {
    return and(new CompareCriterion(domainClass, property, value, ">="));
  }

  public CriteriaBuilder<T> andGte(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, ">=");
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  /**
   * LIKE goes through the same CompareCriterion path. This builder adds no wildcard characters, so
   * value reaches the criterion exactly as given, e.g. "ab%" stays "ab%".
   */
  public CriteriaBuilder<T> orLike(String property, Object value) {
    return or(new CompareCriterion(domainClass, property, value, "LIKE"));
  }

  public CriteriaBuilder<T> orLike(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "LIKE");
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andLike(String property, Object value) {
    return and(new CompareCriterion(domainClass, property, value, "LIKE"));
  }

  public CriteriaBuilder<T> andLike(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "LIKE");
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  /**
   * Negated pattern match: again a CompareCriterion, with the operator string NOT LIKE.
   */
  public CriteriaBuilder<T> orNotLike(String property, Object value) {
    return or(new CompareCriterion(domainClass, property, value, "NOT LIKE"));
  }

  public CriteriaBuilder<T> orNotLike(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "NOT LIKE");
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andNotLike(String property, Object value) {
    return and(new CompareCriterion(domainClass, property, value, "NOT LIKE"));
  }

  public CriteriaBuilder<T> andNotLike(String property, Object value, String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "NOT LIKE");
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  /**
   * Case-insensitive form, built through the five-argument CompareCriterion constructor. Among the
   * comparison helpers, only the LIKE and NOT LIKE families offer this flag.
   */
  public CriteriaBuilder<T> orLike(String property, Object value, boolean ignoreCase) {
    return or(new CompareCriterion(domainClass, property, value, "LIKE", ignoreCase));
  }

  public CriteriaBuilder<T> orLike(String property, Object value, boolean ignoreCase, String open,
                                   String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "LIKE", ignoreCase);
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andLike(String property, Object value, boolean ignoreCase) {
    return and(new CompareCriterion(domainClass, property, value, "LIKE", ignoreCase));
  }

  public CriteriaBuilder<T> andLike(String property, Object value, boolean ignoreCase, String open,
                                    String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "LIKE", ignoreCase);
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  public CriteriaBuilder<T> orNotLike(String property, Object value, boolean ignoreCase) {
    return or(new CompareCriterion(domainClass, property, value, "NOT LIKE", ignoreCase));
  }

  public CriteriaBuilder<T> orNotLike(String property, Object value, boolean ignoreCase,
                                      String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "NOT LIKE", ignoreCase);
    cc.setOpen(open);
    cc.setClose(close);
    return or(cc);
  }

  public CriteriaBuilder<T> andNotLike(String property, Object value, boolean ignoreCase) {
    return and(new CompareCriterion(domainClass, property, value, "NOT LIKE", ignoreCase));
  }

  public CriteriaBuilder<T> andNotLike(String property, Object value, boolean ignoreCase,
                                       String open, String close) {
    CompareCriterion cc = new CompareCriterion(domainClass, property, value, "NOT LIKE", ignoreCase);
    cc.setOpen(open);
    cc.setClose(close);
    return and(cc);
  }

  /**
   * Membership test over an Iterable. A fourth InableCriterion argument of true means IN, and
   * false, used by the NotIn methods, means NOT IN. An empty Iterable is not rejected here.
   */
  public CriteriaBuilder<T> orIn(String property, Iterable<?> value) {
    return or(new InableCriterion(domainClass, property, value, true));
  }

  public CriteriaBuilder<T> orIn(String property, Iterable<?> value, String open, String close) {
    InableCriterion ic = new InableCriterion(domainClass, property, value, true);
    ic.setOpen(open);
    ic.setClose(close);
    return or(ic);
  }

  public CriteriaBuilder<T> andIn(String property, Iterable<?> value) {
    return and(new InableCriterion(domainClass, property, value, true));
  }

  public CriteriaBuilder<T> andIn(String property, Iterable<?> value, String open, String close) {
    InableCriterion ic = new InableCriterion(domainClass, property, value, true);
    ic.setOpen(open);
    ic.setClose(close);
    return and(ic);
  }

  /**
   * A flag of false selects the negated membership test.
   */
  public CriteriaBuilder<T> orNotIn(String property, Iterable<?> value) {
    return or(new InableCriterion(domainClass, property, value, false));
  }

  public CriteriaBuilder<T> orNotIn(String property, Iterable<?> value, String open, String close) {
    InableCriterion ic = new InableCriterion(domainClass, property, value, false);
    ic.setOpen(open);
    ic.setClose(close);
    return or(ic);
  }

  public CriteriaBuilder<T> andNotIn(String property, Iterable<?> value) {
    return and(new InableCriterion(domainClass, property, value, false));
  }

  public CriteriaBuilder<T> andNotIn(String property, Iterable<?> value, String open, String close) {
    InableCriterion ic = new InableCriterion(domainClass, property, value, false);
    ic.setOpen(open);
    ic.setClose(close);
    return and(ic);
  }

  /**
   * Regex match. RegexCriterion gets the same three arguments as the plain equality test, and it
   * has no ignoreCase variant.
   */
  public CriteriaBuilder<T> orRegex(String property, Object value) {
    return or(new RegexCriterion(domainClass, property, value));
  }

  public CriteriaBuilder<T> orRegex(String property, Object value, String open, String close) {
    RegexCriterion eq = new RegexCriterion(domainClass, property, value);
    eq.setOpen(open);
    eq.setClose(close);
    return or(eq);
  }

  public CriteriaBuilder<T> andRegex(String property, Object value) {
    return and(new RegexCriterion(domainClass, property, value));
  }

  public CriteriaBuilder<T> andRegex(String property, Object value, String open, String close) {
    RegexCriterion eq = new RegexCriterion(domainClass, property, value);
    eq.setOpen(open);
    eq.setClose(close);
    return and(eq);
  }

  /**
   * Every OR helper ends here, and callers can pass their own Criterion implementations. The
   * operator is added just before the criterion, so both lists stay the same length. A null
   * criterion is accepted and stored. Returning this allows chaining.
   */
  public CriteriaBuilder<T> or(Criterion criterion) {
    operators.add(OR);
    criterions.add(criterion);
    return this;
  }

  /**
   * AND twin of or(). For example, andEq("a", 1).or(c) leaves operators [AND, OR] and criterions
   * [the eq criterion, c].
   */
  public CriteriaBuilder<T> and(Criterion criterion) {
    operators.add(AND);
    criterions.add(criterion);
    return this;
  }

  /**
   * Hands over the live lists. CriteriaImpl builds its own Condition list at construction, so the
   * returned Criteria does not change with later builder calls.
   */
  public Criteria<T> build() {
    return new CriteriaImpl<>(operators, criterions);
  }
}
