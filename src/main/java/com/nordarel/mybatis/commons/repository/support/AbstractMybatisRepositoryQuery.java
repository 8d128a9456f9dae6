/*
 * Shared base for repository queries. It holds the entity manager and query method and builds a
 * parameter-name resolver for the method once, at construction. Subclasses turn call arguments
 * into a named parameter map with createParameterObject and name their MyBatis statements with
 * createStatementId. afterPropertiesSet calls doCreatePageCountQuery only for Page or Slice
 * methods.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.MybatisQueryMethod;
import com.nordarel.mybatis.commons.repository.query.parser.MybatisCommonsParamNameResolver;

import java.lang.reflect.Method;

import org.springframework.data.repository.query.RepositoryQuery;

/**
 * Base of the queries that the lookup strategy makes for a repository's query methods.
 */
public abstract class AbstractMybatisRepositoryQuery implements RepositoryQuery {

    private final MybatisEntityManager entityManager;
    private final MybatisQueryMethod queryMethod;
    private final MybatisCommonsParamNameResolver resolver;

    public AbstractMybatisRepositoryQuery(MybatisEntityManager entityManager, MybatisQueryMethod queryMethod) {
        this.entityManager = entityManager;
        this.queryMethod = queryMethod;
        // getMethod reads queryMethod, so the resolver has to be created after that field is
        // assigned.
        this.resolver = new MybatisCommonsParamNameResolver(entityManager.getConfiguration(), getMethod());
    }

    @Override
    public MybatisQueryMethod getQueryMethod() {
        return queryMethod;
    }

    public MybatisEntityManager getEntityManager() {
        return entityManager;
    }

    public Method getMethod() {
        return queryMethod.getQueryMethod();
    }

    /**
     * With isPageCount true, Pageable and Sort arguments are left out of the map, so a count
     * statement gets neither paging nor sorting.
     */
    protected Object createParameterObject(Object[] parameters, boolean isPageCount) {
        return resolver.getNamedParams(parameters, isPageCount);
    }

    /**
     * The name, then "-" and the simple name of each parameter type, so overloads get their own
     * statements.
     */
    protected String createStatementId(String name) {
        // For findByAuthor(String) the id is findByAuthor-String; a method without parameters
        // keeps the bare name.
        StringBuilder idBuilder = new StringBuilder(name);
        for (Class<?> type : getMethod().getParameterTypes()) {
            idBuilder.append("-").append(type.getSimpleName());
        }
        return idBuilder.toString();
    }

    public void afterPropertiesSet() throws Exception {
        // 分页查询还需要总数查询
        if (queryMethod.isPageQuery() || queryMethod.isSliceQuery()) {
            doCreatePageCountQuery();
        }
    }

    protected abstract void doCreatePageCountQuery();
}
