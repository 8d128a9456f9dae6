/*
 * Id generation strategies; GenerationManager falls back to MANUAL when the entity declares none.
 */
package com.nordarel.mybatis.commons.orm.generation;

public enum GenerationType {
	SEQUENCE,UUID,MANUAL;
}
