/*
 * Tests repository query methods whose SQL comes from three places: parsed method names,
 * statements in the XML mapper, and MyBatis annotations. Before each test t_user is reset to four
 * rows: ann (30, email, active), bob (20, no email, inactive), cid (40, email, active) and dan
 * (20, no email, active), with an address on ann and cid only. Every expected result below is
 * worked out from these rows.
 */
package com.nordarel.mybatis.commons.boot;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@SpringBootTest
class QueryMethodTest {

    @Autowired
    UserRepository users;

    @BeforeEach
    void data() {
        // Rows left by other test classes that share the database are removed first, so the counts
        // below hold.
        users.deleteAll();
        List<User> list = List.of(new User("ann", 30, "ann@x.org", true), new User("bob", 20, null, false),
                new User("cid", 40, "cid@x.org", true), new User("dan", 20, null, true));
        list.get(0).setAddress(new Address("Oslo", "Main St"));
        list.get(2).setAddress(new Address("Oslo", "Side St"));
        users.saveAll(list);
    }

    @Test
    void derivedComparisons() {
        assertThat(users.findByNameAndAge("bob", 20)).extracting(User::getName).containsExactly("bob");
        assertThat(users.findByNameAndAge("bob", 30)).isEmpty();
        assertThat(names(users.findByNameOrAge("ann", 20))).containsExactlyInAnyOrder("ann", "bob", "dan");
        // Between includes both bounds, so 25 to 40 keeps cid at 40 and drops the two rows aged
        // 20.
        assertThat(names(users.findByAgeBetween(25, 40))).containsExactlyInAnyOrder("ann", "cid");
        assertThat(names(users.findByAgeLessThan(30))).containsExactlyInAnyOrder("bob", "dan");
        assertThat(names(users.findByAgeGreaterThanEqual(30))).containsExactlyInAnyOrder("ann", "cid");
        assertThat(names(users.findByEmailIsNull())).containsExactlyInAnyOrder("bob", "dan");
        assertThat(names(users.findByEmailIsNotNull())).containsExactlyInAnyOrder("ann", "cid");
        assertThat(names(users.findByNameNot("ann"))).containsExactlyInAnyOrder("bob", "cid", "dan");
        // The address is compared column by column: cid differs only in street and is returned,
        // and the test expects bob and dan, whose address columns are null, to be left out.
        assertThat(names(users.findByAddressNot(new Address("Oslo", "Main St")))).as("any column differs").containsExactly("cid");
        assertThat(names(users.findByActiveTrue())).containsExactlyInAnyOrder("ann", "cid", "dan");
        assertThat(names(users.findByActiveFalse())).containsExactly("bob");
    }

    @Test
    void derivedStringsAndCollections() {
        // Like uses the pattern as given, so the caller adds the % signs; StartingWith, EndingWith
        // and Containing take plain text.
        assertThat(names(users.findByNameLike("%n%"))).containsExactlyInAnyOrder("ann", "dan");
        assertThat(names(users.findByNameNotLike("%n%"))).containsExactlyInAnyOrder("bob", "cid");
        assertThat(names(users.findByNameStartingWith("c"))).containsExactly("cid");
        assertThat(names(users.findByNameEndingWith("n"))).containsExactlyInAnyOrder("ann", "dan");
        assertThat(names(users.findByNameContaining("o"))).containsExactly("bob");
        assertThat(names(users.findByAgeIn(List.of(30, 40)))).containsExactlyInAnyOrder("ann", "cid");
        assertThat(names(users.findByAgeNotIn(List.of(30, 40)))).containsExactlyInAnyOrder("bob", "dan");
        // An empty collection is accepted: In matches no row and NotIn matches all four.
        assertThat(users.findByAgeIn(List.of())).isEmpty();
        assertThat(users.findByAgeNotIn(List.of())).hasSize(4);
    }

    @Test
    void derivedCountDeleteSortAndPage() {
        assertThat(users.countByActive(true)).isEqualTo(3);
        assertThat(users.deleteByName("dan")).isEqualTo(1);
        assertThat(users.count()).isEqualTo(3);
        assertThat(names(users.findByAgeGreaterThanOrderByAgeDesc(10))).containsExactly("cid", "ann", "bob");
        assertThat(names(users.findByAgeGreaterThan(10, Sort.by("name").descending()))).containsExactly("cid", "bob", "ann");
        users.save(new User("eve", 50, null, true));
        // With eve added, the active rows in age order are ann 30, cid 40 and eve 50, so page 1 of
        // size 2 holds eve alone, and the total counts all three.
        Page<User> page = users.findByActive(true, PageRequest.of(1, 2, Sort.by("age")));
        assertThat(page.getContent()).extracting(User::getName).containsExactly("eve");
        assertThat(page.getTotalElements()).isEqualTo(3);
        Page<User> distinct = users.findDistinctByActive(true, PageRequest.of(0, 2, Sort.by("age")));
        assertThat(distinct.getContent()).extracting(User::getName).containsExactly("ann", "cid");
        assertThat(distinct.getTotalElements()).isEqualTo(3);
    }

    @Test
    void xmlMapperStatements() {
        // These methods carry no annotation, so their SQL is looked up in the XML mapper under the
        // method name.
        assertThat(users.selectByName("cid").getAge()).isEqualTo(40);
        assertThat(names(users.selectAdults(30))).containsExactly("ann", "cid");
        assertThat(users.insertUser(new User("eve", 50, null, true))).isEqualTo(1);
        assertThat(users.renameUsers("eve", "fay")).isEqualTo(1);
        assertThat(users.selectByName("fay").getAge()).isEqualTo(50);
        assertThat(users.removeByName("fay")).isEqualTo(1);
        // eve was renamed and removed above, so the active rows in descending age are cid 40, ann
        // 30 and dan 20, and page 0 holds the first two.
        Page<User> page = users.selectPageByActive(true, PageRequest.of(0, 2, Sort.by("age").descending()));
        assertThat(page.getContent()).extracting(User::getName).containsExactly("cid", "ann");
        assertThat(page.getTotalElements()).isEqualTo(3);
    }

    @Test
    void annotatedMethods() {
        assertThat(users.annotatedInsert(new User("eve", 50, null, true))).isEqualTo(1);
        assertThat(users.annotatedUpdate("eve", 51)).isEqualTo(1);
        assertThat(users.providedByName("eve")).extracting(User::getAge).containsExactly(51);
        // The annotated SELECT has no LIMIT or ORDER BY, yet the test expects the Pageable to add
        // both: the rows aged at least 30 are ann, cid and eve at 51, and page 0 of size 2 keeps
        // ann and cid.
        assertThat(names(users.annotatedByAge(30, PageRequest.of(0, 2, Sort.by("age"))))).containsExactly("ann", "cid");
        // Rows sort by age descending and then by name, so bob and dan, who share age 20, are
        // ordered by name.
        assertThat(names(users.annotatedSorted(Sort.by("age").descending().and(Sort.by("name")))))
                .containsExactly("eve", "cid", "ann", "bob", "dan");
        assertThat(users.annotatedDelete("eve")).isEqualTo(1);
        assertThat(users.count()).isEqualTo(4);
    }

    /**
     * Keeps the list order, so containsExactly also checks the order.
     */
    static List<String> names(List<User> list) {
        return list.stream().map(User::getName).toList();
    }
}
