/*
 * Binds the spring.data.mybatis settings: a dialect name, a JDBC type for null values and mapper
 * file locations. resolveMapperLocations expands each location pattern through one shared Spring
 * resource resolver and concatenates the matches. resolveDialect hands the dialect name and a
 * MybatisCommonsConfiguration to DialectFactory.
 */
package com.nordarel.mybatis.commons.properties;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.dialect.DialectFactory;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.ibatis.type.JdbcType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Mybatis Commons extend properties.
 *
 */
@ConfigurationProperties(prefix = SpringDataMybatisProperties.CONFIG_PREFIX)
public class SpringDataMybatisProperties {
    /**
     * Static, so all instances share it; only getResources uses it.
     */
    private static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
    
    public static final String CONFIG_PREFIX = "spring.data.mybatis";
    
    /**
     * database dialect
     */
    private String dialect;
    
    /**
     * null replaced type
     */
    private JdbcType jdbcTypeForNull;
    
    /**
     * Locations of MyBatis mapper files
     */
    private String[] mappersLocations;
    
    /**
     * Null locations yield an empty array. Two patterns matching 3 and 2 files give 5 resources,
     * in pattern order.
     */
    public Resource[] resolveMapperLocations() {
        return Stream.of(
                Optional.ofNullable(this.mappersLocations).orElse(new String[0])
        ).flatMap(location -> Stream.of(getResources(location))).toArray(Resource[]::new);
    }
    
    public Dialect resolveDialect(MybatisCommonsConfiguration configuration) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // Reads the name through the getter, so a null dialect setting is passed on as null.
        return DialectFactory.getDialect(configuration, this.getDialect());
    }
    
    /**
     * A pattern that fails with IOException contributes no resources, and the remaining patterns
     * are still resolved.
     */
    private Resource[] getResources(String location) {
        try {
            return resourceResolver.getResources(location);
        } catch (IOException e) {
            return new Resource[0];
        }
    }

    public String[] getMappersLocations() {
        return mappersLocations;
    }

    public void setMappersLocations(String[] mappersLocations) {
        this.mappersLocations = mappersLocations;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public JdbcType getJdbcTypeForNull() {
        return jdbcTypeForNull;
    }

    public void setJdbcTypeForNull(JdbcType jdbcTypeForNull) {
        this.jdbcTypeForNull = jdbcTypeForNull;
    }
}
