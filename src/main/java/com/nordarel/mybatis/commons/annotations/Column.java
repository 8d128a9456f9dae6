package com.nordarel.mybatis.commons.annotations;

import com.nordarel.mybatis.commons.repository.query.parser.NullTypeHandler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**
 * Maps a field, or the getter of that field, to a column. Blank strings and
 * {@link NullTypeHandler} mean "not given".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Column {

	/**
	 * column name; blank means the field name in snake case
	 */
	String value() default "";

	JdbcType jdbcType() default JdbcType.UNDEFINED;

	String select() default "";

	String resultMap() default "";

	String notNullColumn() default "";

	String columnPrefix() default "";

	String resultSet() default "";

	String foreignColumn() default "";

	/**
	 * "lazy" or "eager"; blank keeps the global lazy loading setting
	 */
	String fetchType() default "";

	Class<? extends TypeHandler<?>> typeHandler() default NullTypeHandler.class;
}
