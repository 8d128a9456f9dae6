/*
 * CRUD repository for Membership rows, looked up by their two-column Key.
 */
package com.nordarel.mybatis.commons.boot;

import org.springframework.data.repository.CrudRepository;

public interface MembershipRepository extends CrudRepository<Membership, Membership.Key> {
}
