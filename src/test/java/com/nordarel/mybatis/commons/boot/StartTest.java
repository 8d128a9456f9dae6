/*
 * Checks how the dialect of the MyBatis configuration is chosen at startup. It is detected by
 * default, taken from spring.data.mybatis.dialect when that property is set, and an unknown name
 * makes the start fail. Extra contexts come from start, with SQL init scripts turned off.
 */
package com.nordarel.mybatis.commons.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nordarel.mybatis.commons.dialect.MySqlDialect;
import com.nordarel.mybatis.commons.dialect.OracleDialect;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootTest
class StartTest {

    @Autowired
    UserRepository users;

    @Autowired
    SqlSessionFactory sqlSessionFactory;

    @Test
    void repositoriesStartWithTheDetectedDialect() {
        assertThat(users.count()).isGreaterThanOrEqualTo(0);
        // The cast holds because the session factory's configuration is a
        // MybatisCommonsConfiguration; with no dialect set, the test expects MySqlDialect.
        assertThat(((MybatisCommonsConfiguration) sqlSessionFactory.getConfiguration()).getDialect()).isInstanceOf(MySqlDialect.class);
    }

    @Test
    void theNamedDialectIsUsed() {
        try (ConfigurableApplicationContext context = start("ORACLE")) {
            assertThat(context.getBean(UserRepository.class)).isNotNull();
            assertThat(((MybatisCommonsConfiguration) context.getBean(SqlSessionFactory.class).getConfiguration()).getDialect())
                    .isInstanceOf(OracleDialect.class);
        }
    }

    @Test
    void anUnknownDialectStopsTheStart() {
        // The lambda closes the context only if the start succeeds; the IllegalArgumentException
        // is expected as the root cause beneath whatever exception Spring wraps it in.
        assertThatThrownBy(() -> start("db2").close()).hasRootCauseInstanceOf(IllegalArgumentException.class)
                .hasRootCauseMessage("Unknown dialect: db2");
    }

    private ConfigurableApplicationContext start(String dialect) {
        // Properties given here take precedence over the application's own properties for this
        // context only.
        return new SpringApplicationBuilder(TestApplication.class).properties("spring.data.mybatis.dialect=" + dialect,
                "spring.sql.init.mode=never").run();
    }
}
