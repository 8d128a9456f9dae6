/*
 * Integration tests of criteria, query by example and fluent queries against the user repository.
 * They run on the entity's table and on a second table named by CrudTest.COPY. Before each test
 * both tables are emptied and given the same four users: ages 30, 20, 40 and 20, two with null
 * email, one inactive and two with addresses in one city. Results are sorted by name wherever
 * order is asserted, so the expected name lists are stable.
 */
package com.nordarel.mybatis.commons.boot;

import static com.nordarel.mybatis.commons.boot.QueryMethodTest.names;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.data.domain.ExampleMatcher.GenericPropertyMatchers.ignoreCase;

import com.nordarel.mybatis.commons.repository.query.domain.Criteria;
import com.nordarel.mybatis.commons.repository.query.domain.CriteriaBuilder;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.ExampleMatcher.StringMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@SpringBootTest
class CriteriaTest {

    @Autowired
    UserRepository users;

    @BeforeEach
    void data() {
        users.deleteAll();
        // The copy table is emptied separately because deleteAll without a table name only touches
        // the entity's own table.
        users.deleteAll(CrudTest.COPY);
        List<User> list = List.of(new User("Ann", 30, "ann@x.org", true), new User("bob", 20, null, false),
                new User("cid", 40, "cid@x.org", true), new User("dan", 20, null, true));
        list.get(0).setAddress(new Address("Oslo", "Main St"));
        list.get(2).setAddress(new Address("Oslo", "Side St"));
        for (User user : list) {
            users.save(user);
            // With the id cleared, the next save treats the user as new and inserts the same data
            // into the copy table.
            user.setId(null);
            users.save(user, CrudTest.COPY);
        }
    }

    private static CriteriaBuilder<User> where() {
        return new CriteriaBuilder<>(User.class);
    }

    private List<String> find(CriteriaBuilder<User> builder) {
        // Sorting by name makes containsExactly order-sensitive checks possible.
        return names(users.findAll(builder.build(), Sort.by("name")));
    }

    @Test
    void criteriaConditions() {
        assertThat(find(where().andEq("name", "bob"))).containsExactly("bob");
        // Equality is case-sensitive by default, so an uppercase name finds nothing; passing true
        // on the next line switches to case-insensitive matching.
        assertThat(find(where().andEq("name", "ANN"))).isEmpty();
        assertThat(find(where().andEq("name", "ANN", true))).containsExactly("Ann");
        assertThat(find(where().andNotEq("name", "bob"))).containsExactly("Ann", "cid", "dan");
        assertThat(find(where().andNotEq("name", "ANN", true))).containsExactly("bob", "cid", "dan");
        // Not-equal on an embedded Address matches rows where any of its columns differs. Users
        // without an address have NULL columns, which no comparison matches, so only the user on
        // the other street remains.
        assertThat(find(where().andNotEq("address", new Address("Oslo", "Main St")))).as("any column differs").containsExactly("cid");
        // BETWEEN includes both ends: ages 30 and 40 match and the two users aged 20 do not.
        assertThat(find(where().andBetween("age", 25, 40))).containsExactly("Ann", "cid");
        assertThat(find(where().andIsNull("email"))).containsExactly("bob", "dan");
        assertThat(find(where().andIsNotNull("email"))).containsExactly("Ann", "cid");
        assertThat(find(where().andLt("age", 30))).containsExactly("bob", "dan");
        assertThat(find(where().andLte("age", 30))).containsExactly("Ann", "bob", "dan");
        assertThat(find(where().andGt("age", 30))).containsExactly("cid");
        assertThat(find(where().andGte("age", 30))).containsExactly("Ann", "cid");
        // The id field is declared in a superclass of User, and the criterion still resolves its
        // column; all four ids are positive.
        assertThat(find(where().andGt("id", 0L))).as("an inherited id").hasSize(4);
        assertThat(find(where().andLike("name", "%n"))).containsExactly("Ann", "dan");
        assertThat(find(where().andNotLike("name", "%n"))).containsExactly("bob", "cid");
        // With ignore case true, the lowercase pattern a% also matches the name starting with
        // capital A.
        assertThat(find(where().andLike("name", "a%", true))).containsExactly("Ann");
        assertThat(find(where().andIn("age", List.of(30, 40)))).containsExactly("Ann", "cid");
        assertThat(find(where().andNotIn("age", List.of(30, 40)))).containsExactly("bob", "dan");
        // An empty IN list adds no condition, so all four users come back rather than none.
        assertThat(find(where().andIn("age", List.of()))).as("empty IN is dropped").hasSize(4);
        assertThat(find(where().andRegex("name", "^[bc]"))).containsExactly("bob", "cid");
        // orEq joins with OR onto the previous condition, giving age = 20 OR name = cid.
        assertThat(find(where().andEq("age", 20).orEq("name", "cid"))).containsExactly("bob", "cid", "dan");
        // The two extra strings open and close a parenthesis around the age conditions, giving
        // active AND (age = 20 OR age = 40); the inactive user aged 20 fails the active condition.
        assertThat(find(where().andEq("active", true).andEq("age", 20, "(", "").orEq("age", 40, "", ")")))
                .containsExactly("cid", "dan");
    }

    @Test
    void criteriaRepository() {
        Criteria<User> twenty = where().andEq("age", 20).build();
        assertThat(users.findOne(where().andEq("name", "cid").build()).getAge()).isEqualTo(40);
        assertThat(names(users.findAll(twenty))).containsExactlyInAnyOrder("bob", "dan");
        // Page index 1 of size 3 over four users sorted by age leaves only the fourth and oldest,
        // while the total still counts all four.
        Page<User> page = users.findAll(where().andGte("age", 20).build(), PageRequest.of(1, 3, Sort.by("age")));
        assertThat(page.getContent()).extracting(User::getName).containsExactly("cid");
        assertThat(page.getTotalElements()).isEqualTo(4);
        assertThat(users.count(twenty)).isEqualTo(2);
        assertThat(users.exists(twenty)).isTrue();
        assertThat(users.exists(where().andEq("age", 99).build())).isFalse();

        User change = new User();
        change.setNickName("twenty");
        // Only the properties set on change are written: the next check shows that a matched
        // user's active flag keeps its value instead of being overwritten by the null on change.
        users.update(change, (Criteria) twenty);
        assertThat(users.findAll(twenty)).extracting(User::getNickName).containsOnly("twenty");
        assertThat(users.findOne(where().andEq("name", "bob").build()).getActive()).isFalse();
        users.delete(twenty);
        // Deleting the two users aged 20 leaves two of the four rows.
        assertThat(users.count()).isEqualTo(2);
    }

    @Test
    void criteriaOnAnExplicitTable() {
        String copy = CrudTest.COPY;
        // Emptying the entity's table shows that every call below reads and writes only the copy
        // table.
        users.deleteAll();
        Criteria<User> twenty = where().andEq("age", 20).build();
        assertThat(users.findOne(where().andEq("name", "cid").build(), copy).getAge()).isEqualTo(40);
        assertThat(names(users.findAll(twenty, copy, Sort.by("name").descending()))).containsExactly("dan", "bob");
        assertThat(users.findAll(twenty, copy)).hasSize(2);
        // A page of one row still reports both matching rows in its total.
        assertThat(users.findAll(twenty, copy, PageRequest.of(0, 1)).getTotalElements()).isEqualTo(2);
        assertThat(users.count(twenty, copy)).isEqualTo(2);
        assertThat(users.exists(twenty, copy)).isTrue();
        User change = new User();
        change.setAge(21);
        // Age 21 set on change is written only to the matched rows of the copy table, and the
        // count below reads them back there.
        users.update(change, copy, (Criteria) twenty);
        assertThat(users.count(where().andEq("age", 21).build(), copy)).isEqualTo(2);
        users.delete(where().andEq("age", 21).build(), copy);
        assertThat(users.count(copy)).isEqualTo(2);
    }

    @Test
    void queryByExample() {
        // Null probe fields are ignored by the default matcher, so this probe matches on age = 20
        // only.
        Example<User> twenty = Example.of(probe(null, 20));
        assertThat(users.findOne(Example.of(probe("cid", null)))).get().extracting(User::getAge).isEqualTo(40);
        assertThat(users.findAll(twenty)).extracting(User::getName).containsExactlyInAnyOrder("bob", "dan");
        assertThat(users.findAll(twenty, Sort.by("name").descending())).extracting(User::getName).containsExactly("dan", "bob");
        Page<User> page = users.findAll(twenty, PageRequest.of(0, 1, Sort.by("name")));
        assertThat(page.getContent()).extracting(User::getName).containsExactly("bob");
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(users.count(twenty)).isEqualTo(2);
        assertThat(users.exists(twenty)).isTrue();
        assertThat(users.exists(Example.of(probe("zed", null)))).isFalse();
        User inSideSt = probe(null, null);
        inSideSt.setAddress(new Address("Oslo", "Side St"));
        // Nested probe values become conditions on the address columns, including a city inherited
        // by Address, so only the user on Side St matches.
        assertThat(users.findAll(Example.of(inSideSt))).as("a city inherited by Address").extracting(User::getName).containsExactly("cid");
    }

    @Test
    void queryByExampleMatchers() {
        // Without ignore case, the lowercase prefix misses the one name starting with capital A.
        assertThat(matching(probe("a", null), ExampleMatcher.matching().withStringMatcher(StringMatcher.STARTING)))
                .isEmpty();
        assertThat(matching(probe("a", null), ExampleMatcher.matching().withStringMatcher(StringMatcher.STARTING).withIgnoreCase()))
                .containsExactly("Ann");
        assertThat(matching(probe("n", null), ExampleMatcher.matching().withStringMatcher(StringMatcher.ENDING)))
                .containsExactly("Ann", "dan");
        assertThat(matching(probe("i", null), ExampleMatcher.matching().withStringMatcher(StringMatcher.CONTAINING)))
                .containsExactly("cid");
        assertThat(matching(probe("^[bc]", null), ExampleMatcher.matching().withStringMatcher(StringMatcher.REGEX)))
                .containsExactly("bob", "cid");
        assertThat(matching(probe("ANN", null), ExampleMatcher.matching().withMatcher("name", ignoreCase())))
                .containsExactly("Ann");
        // matchingAny joins with OR: the name condition adds one user to the two aged 20.
        assertThat(matching(probe("Ann", 20), ExampleMatcher.matchingAny())).containsExactly("Ann", "bob", "dan");
        // Ignoring the name path leaves only age = 20.
        assertThat(matching(probe("Ann", 20), ExampleMatcher.matching().withIgnorePaths("name"))).containsExactly("bob", "dan");
        // The transformer replaces the probe name before matching, so x becomes bob, and age 20 is
        // still required.
        assertThat(matching(probe("x", 20), ExampleMatcher.matching().withTransformer("name", name -> name.map(n -> "bob"))))
                .containsExactly("bob");
        User activeTwenty = probe(null, 20);
        // Including null values turns null probe columns into IS NULL conditions; with the other
        // paths ignored, email IS NULL and age = 20 remain, which both users aged 20 meet.
        assertThat(matching(activeTwenty, ExampleMatcher.matching().withIncludeNullValues().withIgnorePaths(
                "id", "name", "active", "nickName", "address.city", "address.street", "code"))).containsExactly("bob", "dan");
    }

    @Test
    void fluentQuery() {
        Example<User> twenty = Example.of(probe(null, 20));
        Sort byName = Sort.by("name");
        // all() runs the fluent query with the given sort and returns every match.
        List<User> all = users.findBy(twenty, q -> q.sortBy(byName).all());
        assertThat(names(all)).containsExactly("bob", "dan");
        // oneValue returns the single match; the probe names one user.
        User one = users.findBy(Example.of(probe("cid", null)), q -> q.oneValue());
        assertThat(one.getAge()).isEqualTo(40);
        // Descending name order makes firstValue pick the later name of the two aged 20.
        User first = users.findBy(twenty, q -> q.sortBy(byName.descending()).firstValue());
        assertThat(first.getName()).isEqualTo("dan");
        Page<User> page = users.findBy(twenty, q -> q.page(PageRequest.of(0, 1, byName)));
        assertThat(page.getTotalElements()).isEqualTo(2);
        long count = users.findBy(twenty, q -> q.count());
        assertThat(count).isEqualTo(2);
        boolean exists = users.findBy(twenty, q -> q.exists());
        assertThat(exists).isTrue();
        // The stream yields the same two rows that count reports.
        long streamed = users.findBy(twenty, q -> q.stream().count());
        assertThat(streamed).isEqualTo(2);
        // project limits the selected properties to name; the age in the probe still filters the
        // rows.
        List<User> projected = users.findBy(Example.of(probe("cid", 20)), q -> q.project(List.of("name")).all());
        assertThat(names(projected)).containsExactly("cid");
        // as maps each row onto Person, filling its name property.
        List<Person> people = users.findBy(twenty, q -> q.as(Person.class).sortBy(byName).all());
        assertThat(people).extracting(Person::getName).containsExactly("bob", "dan");
    }

    private List<String> matching(User probe, ExampleMatcher matcher) {
        // The cast turns the Iterable from findAll into the List that names takes.
        return names((List<User>) users.findAll(Example.of(probe, matcher), Sort.by("name")));
    }

    /**
     * Builds a probe with only name and age set; passing null for either leaves that field unset.
     */
    private static User probe(String name, Integer age) {
        User user = new User();
        user.setName(name);
        user.setAge(age);
        return user;
    }

    /**
     * Projection target for fluentQuery, holding only the name property filled by
     * as(Person.class).
     */
    public static class Person {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
