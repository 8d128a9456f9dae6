package com.nordarel.mybatis.commons.repository;

import com.nordarel.mybatis.commons.repository.query.domain.Criteria;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

/**
 * ExpandRepository
 **/
@NoRepositoryBean
public interface ExpandRepository<T, ID extends Serializable> extends Repository<T, ID>  {

    /**
     * Return default table name
     *
     * @return
     */
    String getTableName();

    /**
     * Saves a given entity. Use the returned instance for further operations
     * as the save operation
     * might have changed the entity instance completely.
     * 
     * @param entity
     * @param tableName
     * @return the saved entity
     */
    <S extends T> S save(S entity, String tableName);

    <S extends T> void update(S entity, String tableName, Criteria<S> criteria);

    /**
     * Deletes the entity with the given id.
     * 
     * @param id must not be {@literal null}.
     * @param tableName must not be {@literal null}.
     */
    void deleteById(ID id, String tableName);

    /**
     * Deletes the entities matching the given criteria.
     *
     * @param criteria must not be {@literal null}.
     */
    void delete(Criteria<T> criteria, String tableName);

    /**
     * Returns whether an entity with the given id exists.
     * 
     * @param id must not be {@literal null}.
     * @param tableName must not be {@literal null}.
     * @return true if an entity with the given id exists, {@literal false} otherwise
     */
    boolean existsById(ID id, String tableName);

    /**
     * Checks whether the criteria yields one or more entities.
     *
     * @param criteria must not be {@literal null}.
     * @return {@literal true} if the criteria yields one or more entities. Otherwise {@literal false}.
     */
    boolean exists(Criteria<T> criteria, String tableName);

    /**
     * Retrieves an entity by its id.
     * 
     * @param id must not be {@literal null}.
     * @param tableName must not be {@literal null}.
     * @return the entity with the given id or {@literal Optional#empty()} if none found
     */
    Optional<T> findById(ID id, String tableName);
    
    /**
     * Returns a single entity matching the given {@link Criteria}.
     *
     * @param criteria must not be {@literal null}.
     * @return a single entity matching the given {@link Criteria}.
     */
    T findOne(Criteria<T> criteria, String tableName);

    /**
     * Returns all entities matching the given criteria.
     *
     * @param criteria a criteria describing the object to be loaded. Not {@literal null}.
     * @return the matching entities.
     */
    List<T> findAll(Criteria<T> criteria, String tableName);

    /**
     * Returns a {@link Page} of entities matching the given {@link Criteria}.
     *
     * @param criteria must not be {@literal null}.
     * @param pageable the paging restriction.
     * @return a {@link Page} of entities matching the given criteria.
     */
    Page<T> findAll(Criteria<T> criteria, String tableName, Pageable pageable);

    /**
     * Returns all entities matching the given {@link Criteria} applying the {@link Sort}.
     *
     * @param criteria must not be {@literal null}.
     * @param sort the {@link Sort} specification to sort the results by.
     * @return the matching entities.
     */
    List<T> findAll(Criteria<T> criteria, String tableName, Sort sort);
    
    /**
     * Returns the number of instances matching the given {@link Criteria}.
     *
     * @param criteria must not be {@literal null}.
     * @return the number of instances matching the {@link Criteria}.
     */
    long count(Criteria<T> criteria, String tableName);

    /**
     * Returns all instances of the type.
     * 
     * @param tableName must not be {@literal null}.
     * @return all entities
     */
    Iterable<T> findAll(String tableName);
    
    /**
     * Returns the number of entities available.
     * 
     * @param tableName must not be {@literal null}.
     * @return the number of entities
     */
    long count(String tableName);
    
    /**
     * Returns all instances of the type {@code T} sorted by the given {@link Sort}.
     * 
     * @param tableName must not be {@literal null}.
     * @param sort the {@link Sort} specification to sort the results by.
     * @return all entities
     */
    Iterable<T> findAll(String tableName, Sort sort);
    
    /**
     * Returns a {@link Page} of entities meeting the paging restriction provided in the {@code Pageable} object.
     * 
     * @param tableName must not be {@literal null}.
     * @param pageable
     * @return a page of entities
     */
    Page<T> findAll(String tableName, Pageable pageable);
    
    /**
     * Deletes all entities.
     * 
     * @param tableName
     */
    void deleteAll(String tableName);
    
    /**
     * Unlike the other methods here, this takes no table name; the answer depends on the entity
     * alone.
     */
    boolean isNew(T entity);
}
