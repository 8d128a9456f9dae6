/*
 * Boot entry class for the test contexts, with the library's repositories turned on.
 */
package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.repository.config.EnableMybatisCommonsRepositories;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableMybatisCommonsRepositories
public class TestApplication {
}
