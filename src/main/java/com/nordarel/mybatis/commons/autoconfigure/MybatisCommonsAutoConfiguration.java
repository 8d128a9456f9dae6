/*
 * Builds the SqlSessionFactory for the repositories from the DataSource and the
 * spring.data.mybatis properties, after Spring Boot's DataSource configuration. A
 * MybatisCommonsConfiguration is created and given its dialect and null JDBC type before its
 * environment. One XMLMapperBuilder is then queued for each mapper resource, and the finished
 * configuration is handed to MyBatis's SqlSessionFactoryBuilder.
 */
package com.nordarel.mybatis.commons.autoconfigure;

import com.nordarel.mybatis.commons.properties.SpringDataMybatisProperties;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import java.io.InputStream;

import javax.sql.DataSource;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;

/**
 * Defines the "sqlSessionFactory" that the repositories use, from the DataSource and the
 * spring.data.mybatis properties.
 */
@AutoConfiguration(after = DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(SpringDataMybatisProperties.class)
public class MybatisCommonsAutoConfiguration {

    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource, SpringDataMybatisProperties properties) throws Exception {
        MybatisCommonsConfiguration configuration = new MybatisCommonsConfiguration();
        // null when no dialect is named; setEnvironment then detects it
        configuration.setDialect(properties.resolveDialect(configuration));
        // Only an explicitly configured jdbcTypeForNull replaces the default that the
        // configuration already holds.
        if (properties.getJdbcTypeForNull() != null) {
            configuration.setJdbcTypeForNull(properties.getJdbcTypeForNull());
        }
        // The environment is set after the dialect so that a null dialect can still be detected
        // from this data source. SpringManagedTransactionFactory lets MyBatis statements take part
        // in Spring-managed transactions and connections.
        configuration.setEnvironment(new Environment(SpringManagedTransactionFactory.class.getSimpleName(), new SpringManagedTransactionFactory(), dataSource));
        for (Resource resource : properties.resolveMapperLocations()) {
            // try-with-resources closes each resource's stream once its builder has been created,
            // so no stream stays open after startup.
            try (InputStream inputStream = resource.getInputStream()) {
                // parsed by MybatisEntityManager once the entity's result map exists
                configuration.addXMLMapperBuilder(new XMLMapperBuilder(inputStream, configuration, resource.toString(), configuration.getSqlFragments()));
            }
        }
        return new SqlSessionFactoryBuilder().build(configuration);
    }
}
