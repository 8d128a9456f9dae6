/*
 * Rewrites a mapped select for one Pageable. The sort's ORDER BY is appended, and when the
 * Pageable is paged the dialect wraps that SQL in its page clause. The page values are then bound
 * as extra Long parameters named _mybatisCommonsPage0, _mybatisCommonsPage1 and so on, one per
 * value from the dialect.
 */
package com.nordarel.mybatis.commons.repository.query;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.springframework.data.domain.Pageable;

/**
 * A select's BoundSql with the ORDER BY of a {@link Pageable} parameter and the dialect's page
 * clause, whose offset and size are bound as JDBC parameters. An unpaged Pageable only sorts.
 */
public class MybatisPageBoundSql extends BoundSql {

    private static final String PAGE_PARAMETER_PREFIX = "_mybatisCommonsPage";

    public MybatisPageBoundSql(MybatisCommonsConfiguration configuration, BoundSql boundSql, Pageable pageable, Dialect dialect, Class<?> domainClass) {
        // The mappings are copied into a new list because the page parameters are appended to it
        // below, which keeps the source BoundSql's list unchanged.
        super(configuration, buildSql(boundSql, pageable, dialect, domainClass), new ArrayList<>(boundSql.getParameterMappings()),
                boundSql.getParameterObject());
        // <foreach>的元素与<bind>的值
        getAdditionalParameters().putAll(boundSql.getAdditionalParameters());
        if (pageable.isPaged()) {
            List<ParameterMapping> parameterMappings = getParameterMappings();
            Long[] values = dialect.getPageParameters(pageable);
            // The page mappings go after all original ones because the dialect's page placeholders
            // follow every other placeholder in the SQL. Each value is stored as an additional
            // parameter so MyBatis finds it by name. For MySQL, page index 1 of size 5 binds 5
            // then 5.
            for (int i = 0; i < values.length; i++) {
                String name = PAGE_PARAMETER_PREFIX + i;
                parameterMappings.add(new ParameterMapping.Builder(configuration, name, Long.class).build());
                setAdditionalParameter(name, values[i]);
            }
        }
    }

    private static String buildSql(BoundSql boundSql, Pageable pageable, Dialect dialect, Class<?> domainClass) {
        // The ORDER BY is added before the page clause wraps the SQL, so rows are ordered before
        // the page is cut from them.
        String sql = boundSql.getSql() + MybatisUtils.buildSortSql(pageable.getSort(), dialect, domainClass);
        return pageable.isPaged() ? dialect.buildPageSql(sql) : sql;
    }
}
