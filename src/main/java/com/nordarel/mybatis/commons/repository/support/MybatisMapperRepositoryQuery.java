package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.MybatisQueryMethod;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Runs a MyBatis-annotated repository method on the MyBatis mapper proxy of the repository
 * interface.
 */
public class MybatisMapperRepositoryQuery extends AbstractMybatisRepositoryQuery {

    private final Object mapper;

    public MybatisMapperRepositoryQuery(MybatisEntityManager entityManager, MybatisQueryMethod queryMethod, Object mapper) {
        super(entityManager, queryMethod);
        this.mapper = mapper;
    }

    @Override
    public Object execute(Object[] parameters) {
        try {
            return getMethod().invoke(mapper, parameters);
        } catch (InvocationTargetException e) {
            return ExceptionUtils.rethrow(e.getTargetException());
        } catch (IllegalAccessException e) {
            return ExceptionUtils.rethrow(e);
        }
    }

    @Override
    protected void doCreatePageCountQuery() {
        // The mapper method itself decides what it answers; there is no count statement.
    }
}
