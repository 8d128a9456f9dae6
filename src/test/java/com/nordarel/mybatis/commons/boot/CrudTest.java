/*
 * Integration tests that start the Spring context and drive the repositories' CRUD methods against
 * the database, checking results through repository reads and also through plain SQL on
 * JdbcTemplate. Every table the tests write to is emptied before each test, and the exact counts
 * asserted below rely on that. The tests cover the id strategies, concurrent inserts, updates that
 * skip null properties, paging and sorting, the overloads that take a table name, column mapping
 * and composite keys.
 */
package com.nordarel.mybatis.commons.boot;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
class CrudTest {

    /**
     * Second table holding User rows; the tests expect writes to it to leave t_user empty.
     */
    static final String COPY = "t_user_copy";

    @Autowired
    UserRepository users;
    @Autowired
    AccountRepository accounts;
    @Autowired
    TagRepository tags;
    @Autowired
    MembershipRepository memberships;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void clean() {
        // Both user tables are cleared, because crudOnAnExplicitTable counts the rows in each of
        // them.
        users.deleteAll();
        users.deleteAll(COPY);
        accounts.deleteAll();
        tags.deleteAll();
        memberships.deleteAll();
    }

    @Test
    void saveInsertsWithEachIdStrategy() {
        // Three entities give three id outcomes: User gets a non-null id back after save, Account
        // gets a 32-character string id, and Tag, whose id has no generation, keeps a null id
        // while its row is still inserted.
        User user = users.save(new User("ann", 30, "ann@x.org", true));
        assertThat(user.getId()).isNotNull();
        assertThat(jdbc.queryForObject("SELECT name FROM t_user WHERE id = ?", String.class, user.getId())).isEqualTo("ann");

        Account account = accounts.save(new Account("bob"));
        assertThat(account.getId()).hasSize(32);
        assertThat(accounts.findById(account.getId())).get().extracting(Account::getOwner).isEqualTo("bob");

        Tag tag = tags.save(new Tag("red"));
        assertThat(tag.getId()).isNull();
        assertThat(tags.count()).isEqualTo(1);
    }

    @Test
    void concurrentSavesReadBackTheirOwnIds() throws Exception {
        // 160 saves run over 16 threads, and each save must read back the id of its own insert,
        // not one made by another thread.
        List<Callable<User>> saves = IntStream.range(0, 160)
                .mapToObj(i -> (Callable<User>) () -> users.save(new User("u" + i, i, null, true))).toList();
        ExecutorService threads = Executors.newFixedThreadPool(16);
        // invokeAll returns only after every task has finished, so shutdown just releases the
        // threads; get rethrows a failed save wrapped in an ExecutionException.
        List<Future<User>> saved = threads.invokeAll(saves);
        threads.shutdown();
        for (Future<User> user : saved) {
            // containsExactly on a list means exactly one row with that id, holding the name that
            // the same task saved, so ids are neither shared nor swapped between threads.
            assertThat(jdbc.queryForList("SELECT name FROM t_user WHERE id = ?", String.class, user.get().getId()))
                    .containsExactly(user.get().getName());
        }
    }

    @Test
    void crudOnTheEntityTable() {
        User ann = users.save(new User("ann", 30, "ann@x.org", true));
        User bob = new User("bob", 20, null, false);
        User cid = new User("cid", 40, null, true);
        users.saveAll(List.of(bob, cid));

        ann.setName("anna");
        // With age set to null, the update leaves the stored 30 in place, because null properties
        // are not written.
        ann.setAge(null);
        users.save(ann);
        User found = users.findById(ann.getId()).orElseThrow();
        assertThat(found.getName()).isEqualTo("anna");
        assertThat(found.getAge()).as("null columns are not updated").isEqualTo(30);
        assertThat(users.findById(-1L)).isEmpty();
        assertThat(users.existsById(bob.getId())).isTrue();
        assertThat(users.existsById(-1L)).isFalse();

        assertThat(users.findAllById(List.of(ann.getId(), cid.getId()))).extracting(User::getName).containsExactlyInAnyOrder("anna", "cid");
        assertThat(users.findAllById(List.of())).isEmpty();
        assertThat(users.findAll()).hasSize(3);
        assertThat(users.findAll(Sort.by("age").descending())).extracting(User::getName).containsExactly("cid", "anna", "bob");
        // This asks for the second page of size 2 in age order; the ages are bob 20, anna 30 and
        // cid 40, so offset 2 leaves only cid, while the total of 3 counts every row and not just
        // this page.
        Page<User> page = users.findAll(PageRequest.of(1, 2, Sort.by("age")));
        assertThat(page.getContent()).extracting(User::getName).containsExactly("cid");
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(users.findAll(Pageable.unpaged()).getContent()).as("no page clause").hasSize(3);
        assertThat(users.count()).isEqualTo(3);

        users.deleteById(bob.getId());
        users.delete(cid);
        assertThat(users.findAll()).extracting(User::getName).containsExactly("anna");
        // bob's row is gone, so a fresh User is saved and assigned to bob, which gives
        // deleteAllById the new id.
        users.save(bob = new User("bob", 20, null, false));
        users.deleteAllById(List.of(ann.getId(), bob.getId()));
        assertThat(users.count()).isZero();
        users.saveAll(List.of(new User("dan", 1, null, true), new User("eve", 2, null, true)));
        users.deleteAll();
        assertThat(users.count()).isZero();
    }

    /**
     * Spring's test transaction wraps these inserts and queries and is rolled back when the test
     * ends, so the reads here see rows that were never committed.
     */
    @Test
    @Transactional
    void pagesAndSortsInOneTransaction() {
        users.saveAll(List.of(new User("ann", 30, null, true), new User("bob", 20, null, false), new User("cid", 40, null, true)));
        assertThat(users.findAll(PageRequest.of(0, 2, Sort.by("age")))).extracting(User::getName).containsExactly("bob", "ann");
        assertThat(users.findAll(PageRequest.of(1, 2, Sort.by("age")))).extracting(User::getName).containsExactly("cid");
        assertThat(users.findAll(Sort.by("age").descending())).extracting(User::getName).containsExactly("cid", "ann", "bob");
        assertThat(users.findAll(Sort.by("age"))).extracting(User::getName).containsExactly("bob", "ann", "cid");
    }

    @Test
    void crudOnAnExplicitTable() {
        assertThat(users.getTableName()).isEqualTo("t_user");
        User ann = new User("ann", 30, null, true);
        assertThat(users.isNew(ann)).isTrue();
        users.save(ann, COPY);
        assertThat(users.isNew(ann)).isFalse();
        users.save(new User("bob", 20, null, false), COPY);
        assertThat(users.count()).isZero();
        assertThat(users.count(COPY)).isEqualTo(2);

        ann.setName("anna");
        users.save(ann, COPY);
        assertThat(users.findById(ann.getId(), COPY)).get().extracting(User::getName).isEqualTo("anna");
        assertThat(users.existsById(ann.getId(), COPY)).isTrue();
        assertThat(users.findAll(COPY)).hasSize(2);
        assertThat(users.findAll(COPY, Sort.by("age"))).extracting(User::getName).containsExactly("bob", "anna");
        // Pages of size 1 sorted by name put anna first, and two rows make two pages.
        Page<User> page = users.findAll(COPY, PageRequest.of(0, 1, Sort.by("name")));
        assertThat(page.getContent()).extracting(User::getName).containsExactly("anna");
        assertThat(page.getTotalPages()).isEqualTo(2);

        users.deleteById(ann.getId(), COPY);
        assertThat(users.count(COPY)).isEqualTo(1);
        users.deleteAll(COPY);
        assertThat(users.count(COPY)).isZero();
    }

    @Test
    void mappingOfColumns() {
        // One entity covers every mapping rule: the row check below shows email in column mail,
        // nickName in nick_name, the Address flattened into city and street, and code written on
        // insert.
        User ann = new User("ann", 30, "ann@x.org", true);
        ann.setNickName("annie");
        ann.setAddress(new Address("Oslo", "Main St"));
        ann.setCode("A1");
        ann.setNote("not stored");
        users.save(ann);
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM t_user WHERE id = ?", ann.getId());
        assertThat(row).containsEntry("mail", "ann@x.org").containsEntry("nick_name", "annie")
                .containsEntry("city", "Oslo").containsEntry("street", "Main St").containsEntry("code", "A1");
        assertThat(row.get("note")).isNull();

        // code is read-only, so the test expects this update to change the address but leave code
        // at its inserted A1.
        ann.setCode("B2");
        ann.setAddress(new Address("Bergen", "Side St"));
        users.save(ann);
        User found = users.findById(ann.getId()).orElseThrow();
        assertThat(found.getCode()).as("read-only").isEqualTo("A1");
        assertThat(found.getEmail()).isEqualTo("ann@x.org");
        assertThat(found.getNickName()).isEqualTo("annie");
        User bob = new User("bob", 20, null, false);
        bob.setNickName("bobby");
        users.save(bob);
        // Sort names are entity properties that map to nick_name and mail; bobby sorts after
        // annie, and the test expects the row with an email to come before the one whose email is
        // null.
        assertThat(users.findAll(Sort.by("nickName").descending())).extracting(User::getName).containsExactly("bob", "ann");
        assertThat(users.findAll(Sort.by("email").descending())).extracting(User::getName).containsExactly("ann", "bob");
        assertThat(found.getAddress().getCity()).isEqualTo("Bergen");
        assertThat(found.getAddress().getStreet()).isEqualTo("Side St");
        // The test expects the embedded Address that is read back to point at the very User
        // instance holding it.
        assertThat(found.getAddress().getResident()).isSameAs(found);
        assertThat(found.getNote()).isNull();
    }

    @Test
    void compositeIds() {
        jdbc.update("INSERT INTO t_membership (group_id, user_id, role) VALUES (1, 1, 'owner'), (1, 2, 'guest'), (2, 1, 'guest')");
        Membership.Key key = new Membership.Key(1L, 2L);
        assertThat(memberships.findAllById(List.of(new Membership.Key(1L, 1L), key))).extracting(Membership::getRole)
                .containsExactlyInAnyOrder("owner", "guest");
        Membership found = memberships.findById(key).orElseThrow();
        assertThat(found.getRole()).isEqualTo("guest");
        assertThat(found.getKey().getUserId()).isEqualTo(2L);
        // The values 2 and 2 both appear in existing keys, but no row has both, so a key matches
        // only when every key column agrees.
        assertThat(memberships.existsById(new Membership.Key(2L, 2L))).isFalse();

        // Saving with an existing key updates that row's role, and the other row of group 1 keeps
        // the role owner.
        memberships.save(new Membership(key, "admin"));
        assertThat(memberships.findById(key)).get().extracting(Membership::getRole).isEqualTo("admin");
        assertThat(memberships.findById(new Membership.Key(1L, 1L))).get().extracting(Membership::getRole).isEqualTo("owner");

        memberships.deleteById(key);
        assertThat(memberships.count()).isEqualTo(2);
        assertThat(memberships.existsById(key)).isFalse();
    }
}
