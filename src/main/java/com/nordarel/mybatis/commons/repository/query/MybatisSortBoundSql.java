/*
 * Appends to a select's SQL the ORDER BY that MybatisUtils.buildSortSql builds for a Sort with the
 * configured dialect. The parameter mappings, parameter object and additional parameters are
 * carried over unchanged.
 */
package com.nordarel.mybatis.commons.repository.query;

import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import org.apache.ibatis.mapping.BoundSql;
import org.springframework.data.domain.Sort;

/**
 * A select's BoundSql with the ORDER BY of a {@link Sort} parameter appended.
 */
public class MybatisSortBoundSql extends BoundSql {

    public MybatisSortBoundSql(MybatisCommonsConfiguration configuration, BoundSql boundSql, Sort sort, Class<?> domainClass) {
        // Unlike the page variant, the original mappings list is passed on as is, since nothing is
        // added to it here.
        super(configuration, boundSql.getSql() + MybatisUtils.buildSortSql(sort, configuration.getDialect(), domainClass),
                boundSql.getParameterMappings(), boundSql.getParameterObject());
        // <foreach>的元素与<bind>的值
        getAdditionalParameters().putAll(boundSql.getAdditionalParameters());
    }
}
