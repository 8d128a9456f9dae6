/*
 * Expands a Criteria parameter into SQL while MyBatis processes dynamic SQL. It looks the
 * parameter up by name in the context bindings and binds each condition's criterion under a
 * numbered name. That criterion's own SqlNode then appends text to the same context, in iteration
 * order.
 */
package com.nordarel.mybatis.commons.repository.query.domain;

import java.util.Iterator;
import java.util.Map;

import org.apache.ibatis.scripting.xmltags.DynamicContext;
import org.apache.ibatis.scripting.xmltags.ExpressionEvaluator;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.session.Configuration;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

public class CriteriaSqlNode implements SqlNode {
  public static final String           CRITERION_OBJECT_PREFIX = "criterionObject";
  private final String                 parameterName;
  private final ExpressionEvaluator    evaluator;
  private Configuration                configuration;

  /**
   * Uses MyBatis's generic parameter naming, so index 2 resolves the argument bound as param2.
   */
  public CriteriaSqlNode(Configuration configuration, int index) {
    this(GENERIC_NAME_PREFIX + index);
    this.configuration = configuration;
  }

  public CriteriaSqlNode(String parameterName) {
    this.parameterName = parameterName;
    this.evaluator = new ExpressionEvaluator();
  }

  @Override
  public boolean apply(DynamicContext context) {
    Map<String, Object> bindings = context.getBindings();
    Iterable<Condition> iterable = (Iterable<Condition>) evaluator.evaluateIterable(parameterName, bindings, false);
    Iterator<Condition> it = iterable.iterator();
    Condition cond = null;
    String name = null;
    for (int index = 0; it.hasNext(); index++) {
      cond = it.next();
      name = buildItemName(index);
      context.bind(name, cond.getCriterion());
      // The value expression points at the criterion just bound, e.g. criterionObject0.value, so
      // generated placeholders can reach its value. The bind above must therefore run first.
      cond.getCriterion().toSql(getConfiguration(), cond.getOperator(), name + ".value").apply(context);
    }
    return true;
  }

  protected String buildItemName(int index) {
    return CRITERION_OBJECT_PREFIX + index;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

}
