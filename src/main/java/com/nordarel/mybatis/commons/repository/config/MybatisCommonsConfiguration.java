/*
 * Extends the MyBatis Configuration with paging and sorting of select statements, deferred XML
 * mapper parsing keyed by namespace, and a database dialect. The constructor swaps in
 * MybatisCommonsMapperRegistry. newStatementHandler wraps the BoundSql of a select whose parameter
 * map carries a Pageable or a Sort, using the dialect. The dialect is detected from the database
 * product name when an environment is set, unless one was given before. Mapper builders are stored
 * by namespace through addXMLMapperBuilder and parsed later through parseXMLMapperBuilder.
 */
package com.nordarel.mybatis.commons.repository.config;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.dialect.MySqlDialect;
import com.nordarel.mybatis.commons.dialect.OracleDialect;
import com.nordarel.mybatis.commons.repository.query.MybatisPageBoundSql;
import com.nordarel.mybatis.commons.repository.query.MybatisSortBoundSql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.builder.CacheRefResolver;
import org.apache.ibatis.builder.ResultMapResolver;
import org.apache.ibatis.builder.annotation.MethodResolver;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.builder.xml.XMLStatementBuilder;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * MybatisCommonsConfiguration
 *
 */
public class MybatisCommonsConfiguration  extends Configuration {
    
    /**
     * Keyed by mapper namespace; an entry is dropped once its parse returns, so a builder is
     * parsed through parseXMLMapperBuilder at most once.
     */
    private Map<String, XMLMapperBuilder> xmlMapperBuilderMap = new HashMap<>();
    
    /**
     * Null until setDialect is called or detection in setEnvironment succeeds; paging hands it to
     * MybatisPageBoundSql.
     */
    private Dialect dialect;
    
    public MybatisCommonsConfiguration() throws IllegalAccessException {
        super();

        // Replaces the base class's mapperRegistry field by reflection with forced access, so
        // every addMapper call goes through MybatisCommonsMapperRegistry.
        FieldUtils.writeField(this, "mapperRegistry", new MybatisCommonsMapperRegistry(this), true);
        // A Pageable or Sort changes the SQL only in newStatementHandler, after the cache key of the
        // select is made, so each page of one statement has the same key: a session cache that
        // outlived the statement would answer a later page in the same transaction with the first.
        setLocalCacheScope(LocalCacheScope.STATEMENT);
    }
    
    @Override
    public StatementHandler newStatementHandler(Executor executor, MappedStatement mappedStatement, Object parameterObject, RowBounds rowBounds,
            ResultHandler resultHandler, BoundSql boundSql) {
        

        // Stays the original BoundSql for non-select statements, for parameters that are not a
        // Map, and for maps holding neither a Pageable nor a Sort.
        BoundSql boundSqlProxy = boundSql;
        
        // 只拦截查询语句
        if(SqlCommandType.SELECT == mappedStatement.getSqlCommandType() && parameterObject instanceof Map) {
            // 如果parameterObject中含有{@link Pageable}参数，则代理给{@link MybatisPageBoundSql}，否则含有{@link Sort}参数时代理给{@link MybatisSortBoundSql}
            Pageable page = getPage(parameterObject);
            // the type of the rows, whose @Column names the columns that a Sort's properties stand for
            Class<?> type = mappedStatement.getResultMaps().isEmpty() ? null : mappedStatement.getResultMaps().get(0).getType();
            // When both a Pageable and a Sort are present, the page is used and the Sort is never
            // looked up here.
            if(page != null) {
                boundSqlProxy = new MybatisPageBoundSql(this, boundSql, page, dialect, type);
            } else {
                Sort sort = getSort(parameterObject);
                if(sort != null) {
                    boundSqlProxy = new MybatisSortBoundSql(this, boundSql, sort, type);
                }
            }
        }
        
        // The possibly wrapped BoundSql is handed to the base class, which builds the handler.
        return super.newStatementHandler(executor, mappedStatement, parameterObject, rowBounds, resultHandler, boundSqlProxy);
    }
    
    
    /**
     * 在各自集合上加锁，依次解析未完成的ResultMap、CacheRef、语句和方法
     */
    @Override
    protected void buildAllStatements() {
        // Each collection is checked, then locked while its iterator resolves and removes entries
        // one by one, so callers holding the same lock never resolve one entry twice. If a resolve
        // throws, that entry stays and the exception leaves this method.
        if (!incompleteResultMaps.isEmpty()) {
          synchronized (incompleteResultMaps) {
              Iterator<ResultMapResolver> it = incompleteResultMaps.iterator();
              while (it.hasNext()) {
                  it.next().resolve();
                  it.remove();
              }
          }
        }
        if (!incompleteCacheRefs.isEmpty()) {
          synchronized (incompleteCacheRefs) {
              Iterator<CacheRefResolver> it = incompleteCacheRefs.iterator();
              while (it.hasNext()) {
                  it.next().resolveCacheRef();
                  it.remove();
              }
          }
        }
        if (!incompleteStatements.isEmpty()) {
          synchronized (incompleteStatements) {
              Iterator<XMLStatementBuilder> it = incompleteStatements.iterator();
              while (it.hasNext()) {
                  it.next().parseStatementNode();
                  it.remove();
              }
          }
        }
        
        if (!incompleteMethods.isEmpty()) {
            synchronized (incompleteMethods) {
                Iterator<MethodResolver> it = incompleteMethods.iterator();
                while (it.hasNext()) {
                    it.next().resolve();
                    it.remove();
                }
            }
        }
    }
    
    /**
     * 从parameterObject中获取{@link Pageable}对象
     * @param parameterObject
     * @return
     */
    private Pageable getPage(Object parameterObject) {
        // The cast is guarded by the caller's instanceof Map check. The first Pageable in the
        // map's iteration order is returned, or null if there is none.
        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = (Map<String, Object>) parameterObject;
        
        Iterator<Map.Entry<String, Object>> it = parameters.entrySet().iterator();
        Object param = null;
        Pageable page = null;
        while(it.hasNext()) {
            param = it.next().getValue();
            if(param instanceof Pageable) {
                page = (Pageable) param;
                break;
            }
        }
        
        return page;
    }

    /**
     * Same scan as getPage, but for a Sort value.
     */
    private Sort getSort(Object parameterObject) {
        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = (Map<String, Object>) parameterObject;
        
        Iterator<Map.Entry<String, Object>> it = parameters.entrySet().iterator();
        Object param = null;
        Sort sort = null;
        while(it.hasNext()) {
            param = it.next().getValue();
            if(param instanceof Sort) {
                sort = (Sort) param;
                break;
            }
        }
        return sort;
    }
    
    @Override
    public void setEnvironment(Environment environment) {
        super.setEnvironment(environment);
        // Detection runs after the base setter, so the environment is stored even if the dialect
        // lookup fails.
        setDialectFromEnvironment(environment);
    }
    
    protected void setDialectFromEnvironment(Environment environment) {
        // A dialect set earlier is kept. Detection opens one connection, closed by
        // try-with-resources, only to read the product name.
        if(this.dialect == null) {
            try (Connection conn = environment.getDataSource().getConnection()) {
                DatabaseMetaData meta = conn.getMetaData();
                String database = meta.getDatabaseProductName();
                this.dialect = createDialect(database);
            } catch (SQLException e) {
                // On SQLException the dialect stays as it was, which is null.
                e.printStackTrace();
            }
        }
    }
    
    // ******************************
    // *********** Xml Mapper Parser **********
    // ******************************
    
    public void addXMLMapperBuilder(XMLMapperBuilder xmlMapperBuilder) throws IllegalArgumentException, IllegalAccessException {
        // The namespace is taken from the builder's private parser field by reflection, as the
        // namespace attribute of the mapper root element.
        XPathParser parser = (XPathParser) FieldUtils.getDeclaredField(XMLMapperBuilder.class, "parser", true).get(xmlMapperBuilder);
        String namespace = parser.evalNode("/mapper").getStringAttribute("namespace");
        if (StringUtils.isBlank(namespace)) {
            // Blank namespaces are rejected before anything is stored.
            throw new BuilderException("Mapper's namespace cannot be empty");
        }
        // A second builder for the same namespace replaces the first one.
        xmlMapperBuilderMap.put(namespace, xmlMapperBuilder);
    }
    
    public void parseXMLMapperBuilder(String namespace) {
        XMLMapperBuilder xmlMapperBuilder = xmlMapperBuilderMap.get(namespace);
        if (xmlMapperBuilder != null) {
            // Removal follows a successful parse, so an unknown or already parsed namespace is a
            // no-op.
            xmlMapperBuilder.parse();
            xmlMapperBuilderMap.remove(namespace);
        }
    }
    
    // ******************************
    // *********** dialect **********
    // ******************************
    
    public Dialect getDialect() {
        return this.dialect;
    }
    
    public void setDialect(Dialect dialect) {
        this.dialect = dialect;
    }
    
    protected Dialect createDialect(String database) {
        // Only a product name equal to oracle, ignoring case, picks OracleDialect; any other name,
        // including null, gets MySqlDialect.
        if(StringUtils.equalsIgnoreCase("oracle", database)) {
            return new OracleDialect(this);
        } else {
            return new MySqlDialect(this);
        }
    }
}
