/*
 * Repository for User that joins paging and sorting CRUD, query by example, criteria queries and
 * overloads that take a table name. Its own methods fall into three groups by where their SQL
 * comes from, and the annotated SELECTs name the result map User to turn rows into objects.
 */
package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.repository.CriteriaRepository;
import com.nordarel.mybatis.commons.repository.ExpandRepository;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.QueryByExampleExecutor;

public interface UserRepository extends PagingAndSortingRepository<User, Long>, QueryByExampleExecutor<User>,
        CriteriaRepository<User, Long>, ExpandRepository<User, Long> {

    // derived from the method name

    List<User> findByNameAndAge(String name, Integer age);

    List<User> findByNameOrAge(String name, Integer age);

    /**
     * Both bounds are included, as the tests show.
     */
    List<User> findByAgeBetween(Integer from, Integer to);

    List<User> findByAgeLessThan(Integer age);

    List<User> findByAgeGreaterThanEqual(Integer age);

    List<User> findByEmailIsNull();

    List<User> findByEmailIsNotNull();

    List<User> findByNameLike(String pattern);

    List<User> findByNameNotLike(String pattern);

    List<User> findByNameStartingWith(String prefix);

    List<User> findByNameEndingWith(String suffix);

    List<User> findByNameContaining(String part);

    /**
     * An empty collection is accepted and matches no row, while the NotIn form below then matches
     * every row.
     */
    List<User> findByAgeIn(Collection<Integer> ages);

    List<User> findByAgeNotIn(Collection<Integer> ages);

    List<User> findByActiveTrue();

    List<User> findByActiveFalse();

    List<User> findByNameNot(String name);

    /**
     * Compares the embedded address column by column, and a row matches when any column differs.
     */
    List<User> findByAddressNot(Address address);

    List<User> findByAgeGreaterThanOrderByAgeDesc(Integer age);

    /**
     * The ORDER BY comes from the Sort argument rather than from the method name.
     */
    List<User> findByAgeGreaterThan(Integer age, Sort sort);

    /**
     * Returns the requested slice of rows together with a total count of all matching rows.
     */
    Page<User> findByActive(Boolean active, Pageable pageable);

    Page<User> findDistinctByActive(Boolean active, Pageable pageable);

    long countByActive(Boolean active);

    /**
     * Returns how many rows were deleted.
     */
    long deleteByName(String name);

    // statements of mappers/UserRepository.xml

    User selectByName(String name);

    List<User> selectAdults(Integer age);

    int insertUser(User user);

    int renameUsers(String from, String to);

    int removeByName(String name);

    Page<User> selectPageByActive(Boolean active, Pageable pageable);

    // MyBatis annotations

    @Select("SELECT * FROM t_user WHERE age >= #{age}")
    @ResultMap("User")
    List<User> annotatedByAge(Integer age, Pageable pageable);

    /**
     * The statement has no ORDER BY; the Sort argument adds it.
     */
    @Select("SELECT * FROM t_user")
    @ResultMap("User")
    List<User> annotatedSorted(Sort sort);

    /**
     * Only name and age are inserted, and the parameter's properties are reached through its name,
     * user.
     */
    @Insert("INSERT INTO t_user (name, age) VALUES (#{user.name}, #{user.age})")
    int annotatedInsert(User user);

    @Update("UPDATE t_user SET age = #{age} WHERE name = #{name}")
    int annotatedUpdate(String name, Integer age);

    @Delete("DELETE FROM t_user WHERE name = #{name}")
    int annotatedDelete(String name);

    /**
     * The SQL text comes from SqlProvider.byName, and #{name} is bound from the method's
     * parameter.
     */
    @SelectProvider(type = SqlProvider.class, method = "byName")
    @ResultMap("User")
    List<User> providedByName(String name);

    class SqlProvider {
        public static String byName() {
            return "SELECT * FROM t_user WHERE name = #{name}";
        }
    }
}
