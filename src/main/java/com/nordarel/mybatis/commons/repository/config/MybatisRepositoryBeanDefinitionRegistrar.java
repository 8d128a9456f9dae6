/*
 * Connects the EnableMybatisCommonsRepositories annotation to Spring Data's repository scanning,
 * with MybatisRepositoryConfigurationExtension supplying the MyBatis-specific bean setup.
 */
package com.nordarel.mybatis.commons.repository.config;

import java.lang.annotation.Annotation;

import org.springframework.data.repository.config.RepositoryBeanDefinitionRegistrarSupport;
import org.springframework.data.repository.config.RepositoryConfigurationExtension;

/**
 * MybatisRepositoryBeanDefinitionRegistrar
 *
 */
public class MybatisRepositoryBeanDefinitionRegistrar extends RepositoryBeanDefinitionRegistrarSupport {

    @Override
    protected Class<? extends Annotation> getAnnotation() {
        return EnableMybatisCommonsRepositories.class;
    }

    @Override
    protected RepositoryConfigurationExtension getExtension() {
        // A new extension is created on each call.
        return new MybatisRepositoryConfigurationExtension();
    }

}
