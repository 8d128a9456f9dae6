package com.nordarel.mybatis.commons.orm.generation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the id of a new entity is generated. Put it on the id field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GeneratedValue {

	GenerationType strategy() default GenerationType.SEQUENCE;

	/**
	 * name of the database sequence, for dialects that need one
	 */
	String generator() default "";
}
