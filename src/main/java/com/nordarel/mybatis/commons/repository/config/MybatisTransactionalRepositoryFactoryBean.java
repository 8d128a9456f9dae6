/*
 * Factory bean that produces MyBatis-backed repositories with Spring Data's transactional support.
 * afterPropertiesSet derives a SqlSessionTemplate and a MybatisCommonsConfiguration from the
 * injected SqlSessionFactory. The superclass then builds the repository factory through
 * doCreateRepositoryFactory, which copies these settings into a new MybatisRepositoryFactoryBean.
 */
package com.nordarel.mybatis.commons.repository.config;

import java.io.Serializable;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.data.repository.core.support.TransactionalRepositoryFactoryBeanSupport;

public class MybatisTransactionalRepositoryFactoryBean<T extends Repository<S, ID>, S, ID extends Serializable>
        extends TransactionalRepositoryFactoryBeanSupport<T, S, ID> {

    private SqlSessionFactory sqlSessionFactory;

    private SqlSessionTemplate sqlSessionTemplate;

    private MybatisCommonsConfiguration configuration;

    private Class<?>  repositoryBaseClass;


    protected MybatisTransactionalRepositoryFactoryBean(Class<? extends T> repositoryInterface) {
        super(repositoryInterface);
    }


    protected RepositoryFactorySupport doCreateRepositoryFactory() {

        MybatisRepositoryFactoryBean  repositoryFactory = new MybatisRepositoryFactoryBean();
        repositoryFactory.setSqlSessionFactory(sqlSessionFactory);
        repositoryFactory.setSqlSessionTemplate(sqlSessionTemplate);
        repositoryFactory.setConfiguration(configuration);
        repositoryFactory.setRepositoryBaseClass(repositoryBaseClass);
        return repositoryFactory;
    }

    public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
        this.sqlSessionFactory = sqlSessionFactory;
    }

    @Override
    public void afterPropertiesSet() {
        // The template and configuration must exist before super.afterPropertiesSet, because that
        // call creates the repository factory and doCreateRepositoryFactory reads these fields.
        this.sqlSessionTemplate = new SqlSessionTemplate(sqlSessionFactory);
        // The session factory's configuration must be a MybatisCommonsConfiguration, otherwise
        // this cast throws ClassCastException.
        this.configuration = (MybatisCommonsConfiguration)sqlSessionTemplate.getConfiguration();
        super.afterPropertiesSet();
    }
}
