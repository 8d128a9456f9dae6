/*
 * Configures Spring Data repository beans for this module. Each repository factory bean is a
 * MybatisTransactionalRepositoryFactoryBean. Its sqlSessionFactory and transactionManager come
 * from the configuration source's references, or from the default bean names. A custom base class
 * is loaded when one is named, and Repository is reported as the identifying type.
 */
package com.nordarel.mybatis.commons.repository.config;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.config.AnnotationRepositoryConfigurationSource;
import org.springframework.data.repository.config.RepositoryConfigurationExtensionSupport;
import org.springframework.data.repository.config.RepositoryConfigurationSource;
import org.springframework.data.repository.config.XmlRepositoryConfigurationSource;

/**
 * MybatisRepositoryConfigurationExtension
 *
 */
public class MybatisRepositoryConfigurationExtension extends RepositoryConfigurationExtensionSupport {

    public static final String DEFAULT_TRANSACTION_MANAGER_BEAN_NAME = "transactionManager";
    public static final String DEFAULT_SQL_SESSION_FACTORY_BEAN_NAME = "sqlSessionFactory";
    
    @Override
    public String getModuleName() {
        return "MYBATIS";
    }

    @Override
    public void postProcess(BeanDefinitionBuilder builder, RepositoryConfigurationSource source) {
        Optional<String> sqlSessionFactoryRef = source.getAttribute("sqlSessionFactoryRef");
        // sqlSessionFactory is set as a bean reference, resolved by name, defaulting to a bean
        // named sqlSessionFactory.
        builder.addPropertyReference("sqlSessionFactory", sqlSessionFactoryRef.isPresent() ? sqlSessionFactoryRef.get() : DEFAULT_SQL_SESSION_FACTORY_BEAN_NAME);
        
        Optional<String> transactionManagerRef = source.getAttribute("transactionManagerRef");
        // transactionManager, unlike sqlSessionFactory, is set as a plain string value holding the
        // bean name, not as a bean reference.
        builder.addPropertyValue("transactionManager", transactionManagerRef.isPresent() ? transactionManagerRef.get() : DEFAULT_TRANSACTION_MANAGER_BEAN_NAME);
        
        Optional<String> repositoryBaseClass = source.getRepositoryBaseClassName();
        if(repositoryBaseClass.isPresent()) {
            try {
                // The base class name is loaded with Class.forName while the definition is built;
                // an unknown name surfaces as an IllegalStateException wrapping the
                // ClassNotFoundException.
                builder.addPropertyValue("repositoryBaseClass", Class.forName(repositoryBaseClass.get()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
    
    /**
     * Adds nothing for annotation sources; all settings are made in the source-agnostic
     * postProcess above.
     */
    @Override
    public void postProcess(BeanDefinitionBuilder builder, AnnotationRepositoryConfigurationSource config) {

    }

    /**
     * Adds nothing for XML sources, for the same reason.
     */
    @Override
    public void postProcess(BeanDefinitionBuilder builder, XmlRepositoryConfigurationSource config) {
        
    }

    /**
     * Registers no extra root beans.
     */
    @Override
    public void registerBeansForRoot(BeanDefinitionRegistry registry,
            RepositoryConfigurationSource configurationSource) {
        
    }

    @Override
    protected String getModulePrefix() {
        // The prefix is the module name, MYBATIS.
        return getModuleName();
    }

    @Override
    public String getRepositoryFactoryBeanClassName() {
        return MybatisTransactionalRepositoryFactoryBean.class.getName();
    }

    @Override
    protected Collection<Class<?>> getIdentifyingTypes() {
        // Repository is the one type Spring Data uses to tell whether an interface belongs to this
        // module.
        return Collections.<Class<?>>singletonList(Repository.class);
    }
}
