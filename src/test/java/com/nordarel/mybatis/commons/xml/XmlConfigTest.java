/*
 * Loads a Spring context from xml-context.xml beside this class, saves and reloads a note through
 * its repository, then checks the notesSessionFactory bean uses a MySQL dialect.
 */
package com.nordarel.mybatis.commons.xml;

import static org.assertj.core.api.Assertions.assertThat;

import com.nordarel.mybatis.commons.dialect.MySqlDialect;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class XmlConfigTest {

    @Test
    void repositoriesFromTheXmlNamespace() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("xml-context.xml", XmlConfigTest.class)) {
            NoteRepository notes = context.getBean(NoteRepository.class);
            Note note = notes.save(new Note("hello"));
            // The lookup uses the id from the saved note, so it fails if no id was filled in.
            assertThat(notes.findById(note.getId())).get().extracting(Note::getText).isEqualTo("hello");
            SqlSessionFactory factory = context.getBean("notesSessionFactory", SqlSessionFactory.class);
            // The cast throws, failing the test, unless the factory's configuration is a
            // MybatisCommonsConfiguration.
            assertThat(((MybatisCommonsConfiguration) factory.getConfiguration()).getDialect()).isInstanceOf(MySqlDialect.class);
        }
    }
}
