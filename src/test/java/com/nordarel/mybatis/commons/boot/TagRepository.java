/*
 * CRUD repository for Tag rows keyed by their Long id.
 */
package com.nordarel.mybatis.commons.boot;

import org.springframework.data.repository.CrudRepository;

public interface TagRepository extends CrudRepository<Tag, Long> {
}
