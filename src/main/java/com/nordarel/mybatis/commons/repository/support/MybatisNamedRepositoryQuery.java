/*
 * Runs a repository method whose SQL comes from the method name. At setup it asks MybatisPartTree
 * for an SQL source built on a DELETE, SELECT COUNT(*), SELECT DISTINCT * or SELECT * prefix over
 * the entity table, and registers it as a mapped statement. At call time it looks that statement
 * up and dispatches on its command type through the SqlSessionTemplate. afterPropertiesSet must
 * run before execute, since it sets the statement id that execute reads. Page and slice methods
 * also need the count statement id, which is stored when doCreatePageCountQuery registers the
 * count statement.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.query.MybatisQueryMethod;
import com.nordarel.mybatis.commons.repository.query.parser.MybatisPartTree;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.repository.core.NamedQueries;
import org.springframework.data.repository.query.ResultProcessor;

public class MybatisNamedRepositoryQuery extends AbstractMybatisRepositoryQuery {

    private NamedQueries namedQueries;
    /**
     * Namespaced id used for lookup and execution; it stays null until doCreateStatement assigns
     * it.
     */
    private String statement;
    /**
     * Namespaced id of the count statement; it stays null for delete and count methods, because
     * doCreatePageCountQuery returns before registering anything for them.
     */
    private String pageCountQueryId;
    private MybatisPartTree partTree;

    public MybatisNamedRepositoryQuery(MybatisEntityManager entityManager, MybatisQueryMethod queryMethod, NamedQueries namedQueries) {
        super(entityManager, queryMethod);
        this.namedQueries = namedQueries;
        // The part tree is parsed once from the method name and reused by both statement builders.
        partTree = new MybatisPartTree(entityManager, getMethod().getName());
    }

    @Override
    public Object execute(Object[] parameters) {
        ResultProcessor processor = getQueryMethod().getResultProcessor();
        // The row query gets its parameter object with the flag false; only the page count call
        // below passes true.
        Object parameterObject = createParameterObject(parameters, false);

        MappedStatement mappedStatement = getEntityManager().getConfiguration().getMappedStatement(statement);

        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        SqlSessionTemplate template = getEntityManager().getSqlSessionTemplate();
        if (sqlCommandType == SqlCommandType.SELECT) {
            // Collection methods return the raw list without passing it through the result
            // processor.
            if (getQueryMethod().isCollectionQuery()) {
                return template.selectList(statement, parameterObject);

            } else if (getQueryMethod().isPageQuery() || getQueryMethod().isSliceQuery()) {
                //分页
                List<Object> content = template.selectList(statement, parameterObject);
                // The count statement gets a parameter object built with the flag set to true,
                // unlike the row query. Its result type is registered as Long, which the total
                // relies on. Slice queries also get a PageImpl with a total.
                Long total = template.selectOne(getPageCountQueryId(), createParameterObject(parameters, true));
                return new PageImpl<>(content, MybatisUtils.getPageable(parameters), total);
            } else {
                List<Object> results = template.selectList(statement, parameterObject);
                // A single-result method keeps only the first row, so two rows yield the first and
                // no rows yield null, before the processor converts the value.
                return processor.processResult(results.size() > 0 ? results.get(0) : null);
            }

        } else if (sqlCommandType == SqlCommandType.INSERT) {

            // Write commands hand the count returned by the template to the processor, which
            // adapts it to the method's return type.
            return processor.processResult(template.insert(statement, parameterObject));

        } else if (sqlCommandType == SqlCommandType.UPDATE) {
            return processor.processResult(template.update(statement, parameterObject));

        } else if (sqlCommandType == SqlCommandType.DELETE) {
            return processor.processResult(template.delete(statement, parameterObject));

        } else {
            // Other command types execute nothing; a primitive return type gets 0 because null
            // cannot be unboxed into it.
            if (getQueryMethod().getReturnedObjectType().isPrimitive()) {
                return processor.processResult(0);
            } else {
                return processor.processResult(null);
            }
        }

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The statement is built and registered before the superclass setup runs.
        doCreateStatement();
        super.afterPropertiesSet();
    }

    protected void doCreateStatement(){

        String methodName = getMethod().getName();
        Class<?> domainClass = getQueryMethod().getReturnedObjectType();
        StringBuilder sqlBuilder=new StringBuilder();
        String tableName = getEntityManager().getTablename();
        SqlCommandType sqlCommandType = SqlCommandType.SELECT;
        // The bare id is what gets registered, while the namespaced form is kept for lookups in
        // execute.
        String id = createStatementId(methodName);
        statement=getEntityManager().getNamespacedId(id);




        // Delete takes precedence over count, and count over distinct, when the part tree reports
        // more than one of these.
        if(partTree.isDelete()){
            sqlBuilder.append("DELETE FROM ");
            sqlCommandType=SqlCommandType.DELETE;
        }else if(partTree.isCountProjection()){
            sqlBuilder.append("SELECT COUNT(*) FROM ");
        }else if(partTree.isDistinct()){
            sqlBuilder.append("SELECT DISTINCT * FROM ");
        }else{
            sqlBuilder.append("SELECT * FROM ");
        }
        sqlBuilder.append(tableName);

        // The part tree receives only the prefix and table name and builds the rest of the SQL
        // source from the parsed method name.
        SqlSource sqlSource = partTree.buildSqlSource(sqlBuilder.toString());
        if(partTree.isDelete()){
            // Delete statements declare an Integer result, matching the affected-row count.
            getEntityManager().addMappedStatement(id, sqlSource,sqlCommandType, MapperMethod.ParamMap.class, Integer.class);
        }else if(partTree.isCountProjection()){
            getEntityManager().addMappedStatement(id, sqlSource,sqlCommandType, MapperMethod.ParamMap.class, Long.class);
        }else {
            // The default result map name is the simple name of the returned type, so a User
            // return type gives "User".
            String resultMapName=domainClass.getSimpleName();
            Class<?> resultTypeClass=domainClass;

            ResultMap resultMap = getMethod().getAnnotation(ResultMap.class);
            if(resultMap!=null&&resultMap.value()!=null){
                StringBuilder resultMapBuilder = new StringBuilder();
                // The annotation values are joined with no separator, and a blank result keeps the
                // default name.
                for(String value:resultMap.value()){
                    resultMapBuilder.append(value);
                }
                String annotatedResultMapName = resultMapBuilder.toString();
                if(StringUtils.isNoneBlank(annotatedResultMapName)){
                    resultMapName=annotatedResultMapName;
                }
            }

            // An @ResultType annotation replaces the returned type as the result class.
            ResultType resultType = getMethod().getAnnotation(ResultType.class);
            if(resultType!=null&&resultType.value()!=null){
                resultTypeClass=resultType.value();
            }


            getEntityManager().addMappedStatement(id, sqlSource,sqlCommandType, MapperMethod.ParamMap.class, resultMapName,resultTypeClass);
        }


    }

    protected void doCreatePageCountQuery(){
        // Delete and count methods return no pages, so no count statement is registered for them.
        if(partTree.isDelete()||partTree.isCountProjection()){
            return ;
        }
        String tableName = getEntityManager().getTablename();
        StringBuilder sqlBuilder=new StringBuilder();

        // A Distinct query counts its rows too: SQL has no COUNT(DISTINCT *), and the rows, each
        // with its own id, are distinct already.
        sqlBuilder.append("SELECT COUNT(*) FROM ");

        sqlBuilder.append(tableName);


        SqlSource sqlSource = partTree.buildSqlSource(sqlBuilder.toString());
        String id = createMapperPageCountId();
        SqlCommandType sqlCommandType = SqlCommandType.SELECT;
        getEntityManager().addMappedStatement(id, sqlSource,sqlCommandType, MapperMethod.ParamMap.class, Long.class);


    }

    protected String createMapperPageCountId(){
        // A method named findByName yields "count_findByName-", which createStatementId then turns
        // into the statement id.
        StringBuilder idBuilder = new StringBuilder("count_")
                .append(getQueryMethod().getName())
                .append("-");
        String resultId = createStatementId(idBuilder.toString());
        // As a side effect, the namespaced id is stored here, and getPageCountQueryId reads it;
        // the bare id is returned for registration.
        pageCountQueryId=getEntityManager().getNamespacedId(resultId);
        return resultId;
    }


    public NamedQueries getNamedQueries() {
        return namedQueries;
    }

    public String getStatement() {
        return statement;
    }

    public String getPageCountQueryId() {
        return pageCountQueryId;
    }
}
