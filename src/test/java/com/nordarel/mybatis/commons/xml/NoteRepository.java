/*
 * CRUD repository for Note keyed by Long id, adding no methods.
 */
package com.nordarel.mybatis.commons.xml;

import org.springframework.data.repository.CrudRepository;

public interface NoteRepository extends CrudRepository<Note, Long> {
}
