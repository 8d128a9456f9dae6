package com.nordarel.mybatis.commons.repository.query.parser;

import org.apache.ibatis.type.TypeHandler;

/**
 * Marks that no type handler was given in an annotation; it is never instantiated.
 */
public abstract class NullTypeHandler implements TypeHandler<Object> {

	private NullTypeHandler() {
	}
}
