/*
 * Implements the Spring Data CRUD, paging, sorting, query-by-example and criteria repository
 * contracts on top of a MybatisEntityManager. Nearly every operation comes in two forms: the
 * overload without a table name reads the default from the entity manager and delegates to the
 * overload that takes one, which hands its arguments to a RepositoryExecutor field. Those
 * executors are all created in afterPropertiesSet, so the repository must be initialised before
 * any data method is called. Example-based calls are turned into a Criteria by
 * MybatisExampleAccessor and then run through the criteria methods against the default table.
 * findBy wraps that same path in a fluent query object.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.alibaba.fastjson2.JSON;
import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.repository.CriteriaRepository;
import com.nordarel.mybatis.commons.repository.ExpandRepository;
import com.nordarel.mybatis.commons.repository.query.domain.Criteria;
import com.nordarel.mybatis.commons.repository.query.executor.CountRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.CriteriaDeleteRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.CriteriaQueryRepsoitoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.CriteriaUpdateRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.DeleteAllRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.DeleteRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.ExistsRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.FindAllByIdsRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.FindAllPageRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.FindAllRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.FindOneRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.RepositoryExecutor;
import com.nordarel.mybatis.commons.repository.query.executor.SaveRepositoryExecutor;
import com.nordarel.mybatis.commons.repository.support.transformer.DefaultFetchableFluentQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.FluentQuery;
import org.springframework.data.repository.query.QueryByExampleExecutor;

/**
 * ID is only bounded to Serializable here; the concrete id class used to build the id-based
 * executors is read from the entity information at initialisation.
 */
public class MybatisSimpleRepository<T, ID extends Serializable>
    implements PagingAndSortingRepository<T, ID>, QueryByExampleExecutor<T>, CriteriaRepository<T, ID>, ExpandRepository<T, ID>, InitializingBean {

    /**
     * Supplies the default table name, the entity information used for ids and isNew, and the
     * MyBatis configuration whose type handler registry the example conversions use.
     */
    private MybatisEntityManager entityManager;

    /**
     * Each executor field stays null until afterPropertiesSet runs, so calling the matching method
     * earlier fails with a NullPointerException.
     */
    private RepositoryExecutor<T> saveExecutor;
    private RepositoryExecutor<T> criteriaUpdateExecutor;
    private RepositoryExecutor<T> findOneExecutor;
    private RepositoryExecutor<T> findOneCriteriaExecutor;
    private RepositoryExecutor<Boolean> existsExecutor;

    /**
     * The plain, sorted and paged findAll variants are separate executors because each is
     * constructed with a different parameter type list of the findAll overloads.
     */
    private RepositoryExecutor<List<T>> findAllExecutor;
    private RepositoryExecutor<List<T>> findAllSortExecutor;
    private RepositoryExecutor<Page<T>> findAllPageExecutor;
    private RepositoryExecutor<List<T>> findAllByIdsExecutor;
    private RepositoryExecutor<List<T>> findAllCriteriaExecutor;
    private RepositoryExecutor<List<T>> findAllSortCriteriaExecutor;
    private RepositoryExecutor<Page<T>> findAllPageCriteriaExecutor;

    private RepositoryExecutor<Long> countExecutor;
    private RepositoryExecutor<Long> countCriteriaExecutor;

    /**
     * The delete executors are typed Long, but every caller in this class discards the result.
     */
    private RepositoryExecutor<Long> deleteExecutor;
    private RepositoryExecutor<Long> deleteCriteriaExecutor;
    private RepositoryExecutor<Long> deleteAllExecutor;

    /**
     * Only stores the entity manager; the executors that depend on it are built later in
     * afterPropertiesSet.
     */
    public MybatisSimpleRepository(MybatisEntityManager entityManager) {
        super();
        this.entityManager = entityManager;
    }

    @Override
    public String getTableName() {
        return getEntityManager().getTablename();
    }

    @Override
    public <S extends T> S save(S entity) {
        return save(entity, getTableName());
    }

    @Override
    public <S extends T> S save(S entity, String tableName) {
        // The executor's return value is ignored and the same instance passed in is returned, so
        // any change the executor makes, such as a generated key, is visible to the caller only if
        // it is written onto that object.
        saveExecutor.execute(entity, tableName);
        return entity;
    }

    @Override
    public <S extends T> void update(S entity, Criteria<S> criteria) {
        update(entity, getTableName(), criteria);
    }

    @Override
    public <S extends T> void update(S entity, String tableName, Criteria<S> criteria) {
        criteriaUpdateExecutor.execute(entity, tableName, criteria);
    }

    @Override
    public <S extends T> Iterable<S> saveAll(Iterable<S> entities) {
        // Saves one entity at a time into the default table and returns the very iterable it was
        // given, not a new collection; an empty iterable issues no statements.
        entities.forEach(entity -> save(entity));
        return entities;
    }

    @Override
    public Optional<T> findById(ID id) {
        return findById(id, getTableName());
    }

    @Override
    public Optional<T> findById(ID id, String tableName) {
        // A null from the executor becomes Optional.empty().
        return Optional.ofNullable(findOneExecutor.execute(id, tableName));
    }

    @Override
    public boolean existsById(ID id) {
        return existsById(id, this.getTableName());
    }

    @Override
    public boolean existsById(ID id, String tableName) {
        return existsExecutor.execute(id, tableName);
    }

    @Override
    public boolean exists(Criteria<T> criteria, String tableName) {
        // Existence is derived from a count, e.g. a count of 3 gives true and a count of 0 gives
        // false.
        return count(criteria, tableName) > 0;
    }

    @Override
    public boolean exists(Criteria<T> criteria) {
        return exists(criteria, getTableName());
    }

    @Override
    public Iterable<T> findAll() {
        return this.findAll(getTableName());
    }

    @Override
    public Iterable<T> findAll(String tableName) {
        return findAllExecutor.execute(tableName);
    }

    @Override
    public Iterable<T> findAllById(Iterable<ID> ids) {
        // Unlike the other lookups there is no table-name overload; the executor receives only the
        // ids.
        return findAllByIdsExecutor.execute(ids);
    }

    @Override
    public long count() {
        return count(this.getTableName());
    }

    @Override
    public long count(String tableName) {
        var count = countExecutor.execute(tableName);
        // A null count from the executor is reported as 0.
        return count != null ? count : 0;
    }

    @Override
    public void deleteById(ID id) {
        deleteById(id, getTableName());
    }

    @Override
    public void deleteById(ID id, String tableName) {
        deleteExecutor.execute(id, tableName);
    }

    @Override
    public void deleteAllById(Iterable<? extends ID> ids) {
        // Issues one delete per id against the default table, not a single batched statement.
        ids.forEach(id -> deleteById(id));
    }

    @Override
    public void delete(T entity) {
        // The id is read from the entity through the entity information and cast to ID unchecked;
        // the delete then always targets the default table.
        ID id = (ID) getEntityManager().getEntityInformation().getId(entity);
        deleteById(id);
    }

    @Override
    public void deleteAll(Iterable<? extends T> entities) {
        // Each entity is deleted by its id, one statement per entity.
        entities.forEach(entity -> delete(entity));
    }

    @Override
    public void delete(Criteria<T> criteria, String tableName) {
        deleteCriteriaExecutor.execute(criteria, tableName);
    }

    @Override
    public void delete(Criteria<T> criteria) {
        delete(criteria, getTableName());
    }

    @Override
    public void deleteAll() {
        deleteAll(getTableName());
    }

    @Override
    public void deleteAll(String tableName) {
        deleteAllExecutor.execute(tableName);
    }

    @Override
    public Iterable<T> findAll(Sort sort) {
        return findAll(getTableName(), sort);
    }

    @Override
    public Iterable<T> findAll(String tableName, Sort sort) {
        return findAllSortExecutor.execute(tableName, sort);
    }

    @Override
    public Page<T> findAll(Pageable pageable) {
        return findAll(getTableName(), pageable);
    }

    @Override
    public Page<T> findAll(String tableName, Pageable pageable) {
        return findAllPageExecutor.execute(tableName, pageable);
    }

    @Override
    public <S extends T> Optional<S> findOne(Example<S> example) {
        return findOne(example, null);
    }

    /**
     * Converts the example into a Criteria using MyBatis's type handler registry, then runs
     * findOne(Criteria) on the default table; the reflective IllegalAccessException from
     * toCriteria is rethrown as an unchecked IllegalStateException, and the T result is cast to S
     * unchecked.
     */
    public <S extends T> Optional<S> findOne(Example<S> example, Collection<String> properties) {
        MybatisExampleAccessor<T> accessor = new MybatisExampleAccessor<>(example, properties,
            this.entityManager.getConfiguration().getTypeHandlerRegistry());
        try {
            return (Optional<S>) Optional.ofNullable(findOne(accessor.toCriteria()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <S extends T> Iterable<S> findAll(Example<S> example) {
        return findAll(example, (Collection<String>) null);
    }

    /**
     * Same conversion as the example-based findOne, then the criteria list query on the default
     * table; the List<T> result is cast to Iterable<S>.
     */
    public <S extends T> Iterable<S> findAll(Example<S> example, Collection<String> properties) {
        MybatisExampleAccessor<T> accessor = new MybatisExampleAccessor<>(example, properties,
            this.entityManager.getConfiguration().getTypeHandlerRegistry());
        try {
            return (Iterable<S>) findAll(accessor.toCriteria());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <S extends T> Iterable<S> findAll(Example<S> example, Sort sort) {
        return findAll(example, null, sort);
    }

    /**
     * Same conversion, with the sort passed on to the sorted criteria query.
     */
    public <S extends T> Iterable<S> findAll(Example<S> example, Collection<String> properties, Sort sort) {
        MybatisExampleAccessor<T> accessor = new MybatisExampleAccessor<>(example, properties,
            this.entityManager.getConfiguration().getTypeHandlerRegistry());
        try {
            return (Iterable<S>) findAll(accessor.toCriteria(), sort);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <S extends T> Page<S> findAll(Example<S> example, Pageable pageable) {
        return findAll(example, null, pageable);
    }

    /**
     * Same conversion, with the pageable passed on to the paged criteria query; the Page<T> is
     * cast to Page<S>.
     */
    public <S extends T> Page<S> findAll(Example<S> example, Collection<String> properties, Pageable pageable) {
        MybatisExampleAccessor<T> accessor = new MybatisExampleAccessor<>(example, properties,
            this.entityManager.getConfiguration().getTypeHandlerRegistry());
        try {
            return (Page<S>) findAll(accessor.toCriteria(), pageable);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <S extends T, R> R findBy(Example<S> example,
        Function<FluentQuery.FetchableFluentQuery<S>, R> queryFunction) {
        // The query object only keeps this repository and the example; nothing runs until
        // queryFunction calls a terminal method such as all() or count().
        return queryFunction.apply(new ExampleFetchableFluentQuery<>(this, example));
    }

    @Override
    public <S extends T> long count(Example<S> example) {
        return count(example, null);
    }

    /**
     * Counting goes through the criteria count on the default table after the same
     * example-to-Criteria conversion.
     */
    public <S extends T> long count(Example<S> example, Collection<String> properties) {
        MybatisExampleAccessor<T> accessor = new MybatisExampleAccessor<>(example, properties,
            this.entityManager.getConfiguration().getTypeHandlerRegistry());
        try {
            return count(accessor.toCriteria());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <S extends T> boolean exists(Example<S> example) {
        // Like exists(Criteria), this is a count compared with zero.
        return count(example) > 0;
    }

    public <S extends T> boolean exists(Example<S> example, Collection<String> properties) {
        return count(example, properties) > 0;
    }

    @Override
    public T findOne(Criteria<T> criteria) {
        return findOne(criteria, getTableName());
    }

    @Override
    public T findOne(Criteria<T> criteria, String tableName) {
        // No Optional wrapping here, unlike findById; whatever the executor returns, including
        // null, is passed straight through.
        return findOneCriteriaExecutor.execute(criteria, tableName);
    }

    @Override
    public List<T> findAll(Criteria<T> criteria) {
        return findAll(criteria, getTableName());
    }

    @Override
    public List<T> findAll(Criteria<T> criteria, String tableName) {
        return findAllCriteriaExecutor.execute(criteria, tableName);
    }

    @Override
    public Page<T> findAll(Criteria<T> criteria, Pageable pageable) {
        return findAll(criteria, getTableName(), pageable);
    }

    @Override
    public Page<T> findAll(Criteria<T> criteria, String tableName, Pageable pageable) {
        return findAllPageCriteriaExecutor.execute(criteria, tableName, pageable);
    }

    @Override
    public List<T> findAll(Criteria<T> criteria, Sort sort) {
        return findAll(criteria, getTableName(), sort);
    }

    @Override
    public List<T> findAll(Criteria<T> criteria, String tableName, Sort sort) {
        return findAllSortCriteriaExecutor.execute(criteria, tableName, sort);
    }

    @Override
    public long count(Criteria<T> criteria) {
        return count(criteria, getTableName());
    }

    @Override
    public long count(Criteria<T> criteria, String tableName) {
        return countCriteriaExecutor.execute(criteria, tableName);
    }

    @Override
    public boolean isNew(T entity) {
        // Whether an entity counts as new is decided entirely by the entity information.
        return getEntityManager().getEntityInformation().isNew(entity);
    }

    public MybatisEntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Mutable builder for query-by-example: sortBy and project set fields on this same instance
     * and return it, and each terminal method reads the current sort and properties at the moment
     * it is called.
     */
    public static class ExampleFetchableFluentQuery<T, S extends T, ID extends Serializable>
        implements FluentQuery.FetchableFluentQuery<S> {

        private Example<S> example;
        private MybatisSimpleRepository<T, ID> repository;
        private Collection<String> properties;
        /**
         * A null sort means the unsorted findAll overloads are used; the terminal methods branch
         * on it.
         */
        private Sort sort;

        public ExampleFetchableFluentQuery(MybatisSimpleRepository<T, ID> repository, Example<S> example) {
            super();
            this.example = example;
            this.repository = repository;
        }

        @Override
        public FetchableFluentQuery<S> sortBy(Sort sort) {
            this.sort = sort;
            return this;
        }

        @Override
        public <R> FetchableFluentQuery<R> as(Class<R> resultType) {
            // Captures the outer query so that the returned view shares its sort and properties
            // rather than copying them.
            var _this = this;
            return new DefaultFetchableFluentQuery<S, R>() {

                // By default each entity is copied into resultType through fastjson2's
                // JSON.copyTo; convert(...) replaces this function for later calls.
                private Function<S, R> converter = (entity -> JSON.copyTo(entity, resultType));

                @Override
                public FetchableFluentQuery<R> convert(Function<S, R> converter) {
                    this.converter = converter;
                    return this;
                }

                @Override
                public FetchableFluentQuery<R> sortBy(Sort sort) {
                    // Sets the sort on the outer query, so it also applies to the outer query's
                    // own later calls.
                    _this.sortBy(sort);
                    return this;
                }

                @Override
                public <RT> FetchableFluentQuery<RT> as(Class<RT> resultType) {
                    // Goes back to the outer query, so the new view starts again with the default
                    // JSON converter and does not keep a converter set on this one.
                    return _this.as(resultType);
                }

                @Override
                public FetchableFluentQuery<R> project(Collection<String> properties) {
                    _this.project(properties);
                    return this;
                }

                @Override
                public R oneValue() {
                    return converter.apply(_this.oneValue());

                }

                @Override
                public R firstValue() {
                    return converter.apply(_this.firstValue());
                }

                @Override
                public List<R> all() {
                    // Loads all matches first, then converts them into a list presized to the
                    // result count.
                    var list = _this.all();
                    var result = new ArrayList<R>(list.size());
                    list.forEach(entity -> result.add(converter.apply(entity)));
                    return result;
                }

                @Override
                public Page<R> page(Pageable pageable) {
                    // Page.map keeps the page metadata and converts only the content.
                    return _this.page(pageable).map(content -> converter.apply(content));
                }

                @Override
                public Stream<R> stream() {
                    // Streams a fully loaded list, so results are not fetched lazily.
                    return all().stream();
                }

                @Override
                public long count() {
                    // Count and existence need no conversion and are answered by the outer query
                    // directly.
                    return _this.count();
                }

                @Override
                public boolean exists() {
                    return _this.exists();
                }

            };

        }

        @Override
        public FetchableFluentQuery<S> project(Collection<String> properties) {
            this.properties = properties;
            return this;
        }

        @Override
        public S oneValue() {
            var result = repository.findOne(example, properties);
            // An empty Optional becomes null for this terminal operation.
            return result.isPresent() ? result.get() : null;
        }

        @Override
        public S firstValue() {
            Iterable<S> list = null;
            // Fetches every matching row, sorted when a sort was set, and keeps only the first; no
            // limit is passed to the query itself.
            if (sort != null) {
                list = repository.findAll(example, properties, sort);
            } else {
                list = repository.findAll(example, properties);
            }
            var it = list.iterator();
            return it.hasNext() ? it.next() : null;

        }

        @Override
        public List<S> all() {
            // Copies the Iterable into a fresh ArrayList so callers get a List whatever the
            // repository returns.
            var result = new ArrayList<S>();
            Iterable<S> list = null;
            if (sort != null) {
                list = repository.findAll(example, properties, sort);
            } else {
                list = repository.findAll(example, properties);
            }
            list.forEach(entity -> result.add(entity));
            return result;
        }

        @Override
        public Page<S> page(Pageable pageable) {
            // Only the pageable is passed, so a sort set through sortBy does not reach this query.
            return repository.findAll(example, properties, pageable);
        }

        @Override
        public Stream<S> stream() {
            // Like the view's stream(), this is built on all() and is not lazy.
            return all().stream();
        }

        @Override
        public long count() {
            return repository.count(example, properties);
        }

        @Override
        public boolean exists() {
            // Uses the stored properties but not the sort, which cannot change whether a row
            // exists.
            return repository.exists(example, properties);
        }

        public Collection<String> getProperties() {
            return properties;
        }

        public Sort getSort() {
            return sort;
        }

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Each executor gets the entity manager, this object's runtime class, the name of the
        // repository method it serves and a list of parameter types; several share the name
        // findAll or count and differ only in those types.
        saveExecutor = new SaveRepositoryExecutor<>(getEntityManager(), this.getClass(), "save", this.getClass(), String.class);
        criteriaUpdateExecutor =
            new CriteriaUpdateRepositoryExecutor<>(getEntityManager(), this.getClass(), "update", this.getClass(), String.class, Criteria.class);
        // The id type comes from the entity information and has to be read before the id-based
        // executors below are built.
        Class<ID> idClass = (Class<ID>) getEntityManager().getEntityInformation().getIdType();
        findOneExecutor = new FindOneRepositoryExecutor<>(entityManager, this.getClass(), "findById", idClass, String.class);
        findOneCriteriaExecutor = new CriteriaQueryRepsoitoryExecutor<>(entityManager, this.getClass(), "findOne", Criteria.class, String.class);
        // findById, existsById and deleteById all use this idClass as their first parameter type.
        existsExecutor = new ExistsRepositoryExecutor(entityManager, this.getClass(), "existsById", idClass, String.class);
        findAllExecutor = new FindAllRepositoryExecutor<>(entityManager, this.getClass(), "findAll", String.class);
        findAllSortExecutor = new FindAllRepositoryExecutor<>(entityManager, this.getClass(), "findAll", String.class, Sort.class);
        findAllByIdsExecutor = new FindAllByIdsRepositoryExecutor<>(entityManager, this.getClass(), "findAllById", Iterable.class);
        findAllPageExecutor = new FindAllPageRepositoryExecutor<>(entityManager, this.getClass(), "findAll", String.class, Pageable.class);
        findAllCriteriaExecutor = new CriteriaQueryRepsoitoryExecutor<>(entityManager, this.getClass(), "findAll", Criteria.class, String.class);
        findAllSortCriteriaExecutor = new CriteriaQueryRepsoitoryExecutor<>(entityManager, this.getClass(), "findAll", Criteria.class, String.class,
            Sort.class);
        findAllPageCriteriaExecutor = new CriteriaQueryRepsoitoryExecutor<>(entityManager, this.getClass(), "findAll", Criteria.class, String.class,
            Pageable.class);
        // The count without criteria has its own executor, while the criteria count reuses the
        // criteria query executor, as findOne and findAll with criteria do.
        countExecutor = new CountRepositoryExecutor(entityManager, this.getClass(), "count", String.class);
        countCriteriaExecutor = new CriteriaQueryRepsoitoryExecutor<>(entityManager, this.getClass(), "count", Criteria.class, String.class);
        deleteExecutor = new DeleteRepositoryExecutor(entityManager, this.getClass(), "deleteById", idClass, String.class);
        deleteCriteriaExecutor = new CriteriaDeleteRepositoryExecutor(entityManager, this.getClass(), "delete", Criteria.class, String.class);
        deleteAllExecutor = new DeleteAllRepositoryExecutor(entityManager, this.getClass(), "deleteAll", String.class);
    }

}
