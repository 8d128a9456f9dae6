/*
 * Annotation for a configuration class that imports MybatisRepositoryBeanDefinitionRegistrar to
 * set up repository interfaces. Its attributes mirror Spring Data's repository configuration:
 * packages to scan, filters, implementation postfix, named queries and lookup strategy. By default
 * it uses MybatisTransactionalRepositoryFactoryBean as factory bean and MybatisSimpleRepository as
 * base class, and it names the SqlSessionFactory and transaction manager beans to use.
 */
package com.nordarel.mybatis.commons.repository.config;

import com.nordarel.mybatis.commons.repository.support.MybatisSimpleRepository;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.Import;
import org.springframework.data.repository.config.BootstrapMode;
import org.springframework.data.repository.query.QueryLookupStrategy.Key;

/**
 * Enables MyBatis repositories in the annotated class's package, or in the packages named.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(MybatisRepositoryBeanDefinitionRegistrar.class)
public @interface EnableMybatisCommonsRepositories {

    /**
     * Alias for {@link #basePackages()}.
     */
    String[] value() default {};

    /**
     * Empty together with value and basePackageClasses means the annotated class's own package is
     * scanned.
     */
    String[] basePackages() default {};

    Class<?>[] basePackageClasses() default {};

    Filter[] includeFilters() default {};

    Filter[] excludeFilters() default {};

    /**
     * Suffix for a repository's custom implementation class, so BookRepository pairs with
     * BookRepositoryImpl.
     */
    String repositoryImplementationPostfix() default "Impl";

    String namedQueriesLocation() default "";

    /**
     * CREATE_IF_NOT_FOUND uses a declared query when one exists and otherwise derives one from the
     * method name.
     */
    Key queryLookupStrategy() default Key.CREATE_IF_NOT_FOUND;

    /**
     * Factory bean class that creates each repository proxy; replacing it changes how every
     * repository is built.
     */
    Class<?> repositoryFactoryBeanClass() default MybatisTransactionalRepositoryFactoryBean.class;

    Class<?> repositoryBaseClass() default MybatisSimpleRepository.class;

    boolean considerNestedRepositories() default false;

    BootstrapMode bootstrapMode() default BootstrapMode.DEFAULT;

    /**
     * Bean name of the SqlSessionFactory; blank means "sqlSessionFactory".
     */
    String sqlSessionFactoryRef() default "";

    /**
     * Bean name of the transaction manager; blank means "transactionManager".
     */
    String transactionManagerRef() default "";
}
