package com.nordarel.mybatis.commons.repository;

import com.nordarel.mybatis.commons.repository.query.domain.Criteria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * CriteriaRepository
 **/
@NoRepositoryBean
public interface CriteriaRepository <T, ID extends Serializable> extends Repository<T, ID> {
    
    <S extends T> void update(S s, Criteria<S> criteria);
    
    /**
     * Returns a single entity matching the given {@link Criteria}.
     *
     * @param criteria must not be {@literal null}.
     * @return a single entity matching the given {@link Criteria}.
     */
    T findOne(Criteria<T> criteria);

    /**
     * Checks whether the criteria yields one or more entities.
     *
     * @param criteria must not be {@literal null}.
     * @return {@literal true} if the criteria yields one or more entities. Otherwise {@literal false}.
     */
    boolean exists(Criteria<T> criteria);

    /**
     * Deletes the entities matching the given criteria.
     *
     * @param criteria must not be {@literal null}.
     */
    void delete(Criteria<T> criteria);
    
    /**
     * Returns all entities matching the given criteria.
     *
     * @param criteria a criteria describing the object to be loaded. Not {@literal null}.
     * @return the matching entities.
     */
    List<T> findAll(Criteria<T> criteria);
    
    /**
     * Returns a {@link Page} of entities matching the given {@link Criteria}.
     *
     * @param criteria must not be {@literal null}.
     * @param pageable the paging restriction.
     * @return a {@link Page} of entities matching the given criteria.
     */
    Page<T> findAll(Criteria<T> criteria, Pageable pageable);
    
    /**
     * Returns all entities matching the given {@link Criteria} applying the {@link Sort}.
     *
     * @param criteria must not be {@literal null}.
     * @param sort the {@link Sort} specification to sort the results by.
     * @return the matching entities.
     */
    List<T> findAll(Criteria<T> criteria, Sort sort);
    
    /**
     * Returns the number of instances matching the given {@link Criteria}.
     *
     * @param criteria must not be {@literal null}.
     * @return the number of instances matching the {@link Criteria}.
     */
    long count(Criteria<T> criteria);
    
}
