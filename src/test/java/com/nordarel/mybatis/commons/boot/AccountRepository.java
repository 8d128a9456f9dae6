/*
 * CRUD repository for Account, keyed by its generated String id.
 */
package com.nordarel.mybatis.commons.boot;

import org.springframework.data.repository.CrudRepository;

public interface AccountRepository extends CrudRepository<Account, String> {
}
