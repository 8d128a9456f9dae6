/*
 * Resolves each repository method into a query object for Spring Data, choosing among
 * mapper-backed, XML-statement and name-derived implementations. Each query it creates is
 * initialised before it is returned.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.MybatisQueryMethod;

import java.lang.reflect.Method;

import org.springframework.data.projection.ProjectionFactory;
import org.springframework.data.repository.core.NamedQueries;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.query.QueryLookupStrategy;
import org.springframework.data.repository.query.QueryMethodEvaluationContextProvider;
import org.springframework.data.repository.query.RepositoryQuery;

public class MybatisQueryLookupStrategy implements QueryLookupStrategy {
    private Key key;
    private QueryMethodEvaluationContextProvider evaluationContextProvider;
    private Object mapper;
    private MybatisEntityManager mybatisEntityManager;

    /**
     * The mapper object is passed only to mapper-backed queries, while the entity manager is
     * shared by all three query kinds.
     */
    public MybatisQueryLookupStrategy(Object mapper,MybatisEntityManager mybatisEntityManager, Key key, QueryMethodEvaluationContextProvider evaluationContextProvider) {
        this.mapper = mapper;
        this.key = key;
        this.evaluationContextProvider = evaluationContextProvider;
        this.mybatisEntityManager=mybatisEntityManager;
    }


    @Override
    public RepositoryQuery resolveQuery(Method method, RepositoryMetadata metadata, ProjectionFactory factory, NamedQueries namedQueries) {
        AbstractMybatisRepositoryQuery repositoryQuery=null;
        // The query method wraps the reflected method, the repository metadata and the projection
        // factory, and its checks decide which implementation is built.
        MybatisQueryMethod queryMethod = new MybatisQueryMethod(method, metadata, factory, mybatisEntityManager);
        // The checks run in a fixed order: a mapper-type method wins even if it also has a
        // statement, and only methods passing neither check fall through to name-derived SQL.
        if(queryMethod.isMapperType()){
            repositoryQuery=new MybatisMapperRepositoryQuery(mybatisEntityManager,queryMethod,mapper);
        }else if(queryMethod.hasStatement()){
            repositoryQuery=new MybatisXmlMapperRepositoryQuery(mybatisEntityManager,queryMethod);
        }else{
            repositoryQuery=new MybatisNamedRepositoryQuery(mybatisEntityManager,queryMethod,namedQueries);
        }

        try {
            // Initialisation registers the query's statements; any checked exception it throws is
            // rethrown unchecked, so method resolution fails immediately.
            repositoryQuery.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return repositoryQuery;
    }

    public Object getMapper() {
        return mapper;
    }

    public Key getKey() {
        return key;
    }

    public QueryMethodEvaluationContextProvider getEvaluationContextProvider() {
        return evaluationContextProvider;
    }

    public MybatisEntityManager getMybatisEntityManager() {
        return mybatisEntityManager;
    }
}
