/*
 * One filter condition on a domain property: it exposes its property, value and mapped columns,
 * and renders itself as a MyBatis SqlNode from a joining operator and a value expression.
 */
package com.nordarel.mybatis.commons.repository.query.domain;

import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.io.Serializable;
import java.util.List;

import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandlerRegistry;

public interface Criterion extends Serializable {
  
  List<MybatisColumn> getColumns(TypeHandlerRegistry typeHandlerRegistry, String alias);

  String getProperty();

  Object getValue();
  
  SqlNode toSql(Configuration configuration, String operator, String valueExpression);
}
