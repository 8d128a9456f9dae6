/*
 * Runs a repository query method through the MyBatis mapped statement whose id is the method name,
 * namespaced by the entity manager. execute looks the statement up on every call and picks the
 * SqlSessionTemplate call from its SQL command type. Page and slice queries also run a companion
 * count statement whose id doCreatePageCountQuery builds. Results other than lists and pages go
 * through Spring Data's ResultProcessor.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.MybatisQueryMethod;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.util.List;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.repository.query.ResultProcessor;

public class MybatisXmlMapperRepositoryQuery extends AbstractMybatisRepositoryQuery {

    /**
     * Namespaced id of the count_ statement; it stays null until doCreatePageCountQuery runs, and
     * the page branch of execute depends on it.
     */
    private String pageCountQueryId;

    public MybatisXmlMapperRepositoryQuery(MybatisEntityManager entityManager, MybatisQueryMethod queryMethod) {
        super(entityManager, queryMethod);
    }

    @Override
    public Object execute(Object[] parameters) {

        ResultProcessor processor = getQueryMethod().getResultProcessor();
        SqlSessionTemplate template = getEntityManager().getSqlSessionTemplate();
        // A statement must be registered under this namespaced id in the MyBatis configuration;
        // its command type, not the method name, decides the branch below.
        String statement = getEntityManager().getNamespacedId(getMethod().getName());
        MappedStatement mappedStatement = getEntityManager().getConfiguration().getMappedStatement(statement);
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        // This parameter object serves the main statement; the page count builds a second one with
        // the flag set to true.
        Object parameterObject = createParameterObject(parameters, false);

        if (sqlCommandType == SqlCommandType.SELECT) {
            if (getQueryMethod().isCollectionQuery()) {
                // A collection query returns the list from MyBatis as is, without the result
                // processor.
                return template.selectList(statement, parameterObject);
            } else if (getQueryMethod().isPageQuery() || getQueryMethod().isSliceQuery()) {
                List<Object> content = template.selectList(statement, parameterObject);
                // The count statement's result is taken as a Long, so it must return a Long. An
                // Integer result throws ClassCastException.
                Long total = template.selectOne(getPageCountQueryId(), createParameterObject(parameters, true));
                // The Pageable is taken back out of the method arguments; with page size 10 and a
                // total of 45, PageImpl reports 5 pages.
                return new PageImpl<>(content, MybatisUtils.getPageable(parameters), total);
            } else {
                return processor.processResult(template.selectOne(statement, parameterObject));
            }
        } else if (sqlCommandType == SqlCommandType.INSERT) {
            // For insert, update and delete the affected row count is what gets converted to the
            // method's return type.
            return processor.processResult(template.insert(statement, parameterObject));
        } else if (sqlCommandType == SqlCommandType.UPDATE) {
            return processor.processResult(template.update(statement, parameterObject));
        } else if (sqlCommandType == SqlCommandType.DELETE) {
            return processor.processResult(template.delete(statement, parameterObject));
        } else {
            // Any other command type runs nothing; primitive return types get 0 instead of null.
            if (getQueryMethod().getReturnedObjectType().isPrimitive()) {
                return processor.processResult(0);
            }
            return processor.processResult(null);
        }

    }

    public String getPageCountQueryId() {
        return pageCountQueryId;
    }

    @Override
    protected void doCreatePageCountQuery() {
        StringBuilder idBuilder = new StringBuilder();
        // E.g. a query method named findByName gets count_findByName before namespacing.
        String resultId = idBuilder.append("count_").append(getQueryMethod().getName()).toString();
        pageCountQueryId = getEntityManager().getNamespacedId(resultId);
    }

}
