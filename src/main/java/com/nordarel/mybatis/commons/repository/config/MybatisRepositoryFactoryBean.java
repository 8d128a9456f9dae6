/*
 * Builds Spring Data repositories backed by MyBatis. getTargetRepository creates a
 * MybatisEntityManager for the domain type, instantiates the repository base class with that
 * manager through reflection and initializes it, then registers the repository interface as a
 * MyBatis mapper proxy. The manager and the proxy are kept in fields that getQueryLookupStrategy
 * passes to each new MybatisQueryLookupStrategy. The strategy therefore gets whatever the latest
 * getTargetRepository call stored, or nulls if none has run yet. Session factory, template and
 * configuration must be set before either call.
 */
package com.nordarel.mybatis.commons.repository.config;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.support.MybatisEntityInformation;
import com.nordarel.mybatis.commons.repository.support.MybatisQueryLookupStrategy;

import java.util.Optional;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.repository.core.EntityInformation;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.data.repository.query.QueryLookupStrategy;
import org.springframework.data.repository.query.QueryMethodEvaluationContextProvider;

public class MybatisRepositoryFactoryBean extends RepositoryFactorySupport {

	private SqlSessionFactory sqlSessionFactory;
	private SqlSessionTemplate sqlSessionTemplate;
	private MybatisCommonsConfiguration configuration;
	/**
	 * Mapper proxy for the most recent repository interface, replaced on every getTargetRepository
	 * call.
	 */
	private Object mapper;

	private MybatisEntityManager mybatisEntityManager;

	private Class<?> repositoryBaseClass;

	@Override
	protected Optional<QueryLookupStrategy> getQueryLookupStrategy(QueryLookupStrategy.Key key,
			QueryMethodEvaluationContextProvider evaluationContextProvider) {
		return Optional.of(new MybatisQueryLookupStrategy(mapper, mybatisEntityManager, key, evaluationContextProvider));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object getTargetRepository(RepositoryInformation metadata) {

		// The cast holds because getEntityInformation below always returns a
		// MybatisEntityInformation.
		MybatisEntityInformation entityInformation = (MybatisEntityInformation) this
				.getEntityInformation(metadata.getDomainType());
		mybatisEntityManager = new MybatisEntityManager(metadata, entityInformation, sqlSessionTemplate, configuration);
		Object repository = getTargetRepositoryViaReflection(metadata, mybatisEntityManager);

		// A failure here stops the repository's creation.
		try {
			if (repository instanceof InitializingBean) {
				((InitializingBean) repository).afterPropertiesSet();
			}
			// the repository interface itself is also registered as a MyBatis mapper
			mapper = createMapper(metadata.getRepositoryInterface());
		} catch (Exception e) {
			// Wraps checked exceptions from initialization or mapper creation so this override can
			// keep its signature.
			throw new IllegalStateException(e);
		}
		return repository;
	}

	/**
	 * afterPropertiesSet is called by hand because this MapperFactoryBean is not managed by a
	 * Spring container; it checks the session settings and adds the interface to the MyBatis
	 * configuration before getObject returns the proxy.
	 */
	public Object createMapper(Class<?> type) throws Exception {
		MapperFactoryBean mapperFactory = new MapperFactoryBean();
		mapperFactory.setSqlSessionFactory(sqlSessionFactory);
		mapperFactory.setSqlSessionTemplate(sqlSessionTemplate);
		mapperFactory.setMapperInterface(type);
		mapperFactory.afterPropertiesSet();
		return  mapperFactory.getObject();
	}

	@Override
	protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
		// There is no default, so the base class must be set first;
		// getTargetRepositoryViaReflection instantiates it, so it needs a constructor taking the
		// MybatisEntityManager.
		return this.repositoryBaseClass;
	}


	public void setRepositoryBaseClass(Class<?> repositoryBaseClass) {
		this.repositoryBaseClass = repositoryBaseClass;
	}



	public SqlSessionFactory getSqlSessionFactory() {
		return sqlSessionFactory;
	}

	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		this.sqlSessionFactory = sqlSessionFactory;
	}

	public SqlSessionTemplate getSqlSessionTemplate() {
		return sqlSessionTemplate;
	}

	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}


	/**
	 * Returns the stored MybatisCommonsConfiguration, typed as the MyBatis Configuration it
	 * extends.
	 */
	public org.apache.ibatis.session.Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(MybatisCommonsConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public <T, ID> EntityInformation<T, ID> getEntityInformation(Class<T> domainClass) {
		// The type handler registry comes from the configuration, so setConfiguration must be
		// called first; a null configuration throws NullPointerException here.
		return new MybatisEntityInformation<T, ID>(domainClass, configuration.getTypeHandlerRegistry());
	}



}
