/*
 * Reads the entity's generated-value setting once, at construction, and keeps its strategy, or
 * MANUAL when the entity has none. Sequence questions go to the dialect taken from the
 * configuration, passing the generator name from that setting.
 */
package com.nordarel.mybatis.commons.orm.generation;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.MybatisEntityManager;

public class GenerationManager {
	
	private GeneratedValue generatedValue;
	
	private GenerationType generationType;

	private MybatisEntityManager entityManager;
	
	private Dialect dialect;
	
	public GenerationManager(MybatisEntityManager entityManager){
		this.entityManager=entityManager;
		this.generatedValue=entityManager.getEntityInformation().getGeneratedValue();
		this.generationType=generatedValue!=null?generatedValue.strategy():GenerationType.MANUAL;
		this.dialect=this.getEntityManager().getConfiguration().getDialect();
	}
	
	public GenerationType getGenerationType(){
		return generationType;
	}

	public GeneratedValue getGeneratedValue() {
		return generatedValue;
	}

	public MybatisEntityManager getEntityManager() {
		return entityManager;
	}
	
	public boolean hasIdStrategy(){
		// True only for SEQUENCE on a non-composite id; UUID and MANUAL give false.
		boolean isSequence=this.getEntityManager().getGenerationManager().getGenerationType()==GenerationType.SEQUENCE;
		boolean isNotComposite=!this.getEntityManager().getEntityInformation().isComposite();
		return isSequence&&isNotComposite;
	}
	
	public boolean needSequenceIdColumnSql() {
		return dialect.needSequenceIdColumnSql();
	}

	public String formatColumnName(String columnName) {
		return dialect.formatColumnName(columnName);
	}

	public String getSequenceIdColumnValue() {
		// Needs a generated-value setting, which is null when the entity has none, so call the
		// sequence methods only when the strategy is SEQUENCE.
		return dialect.getSequenceIdColumnValue(this.getGeneratedValue().generator());
	}

	public String getSequenceIdSql(String idColumn) {
		return dialect.getSequenceIdSql(this.getGeneratedValue().generator(), idColumn);
	}
	
}
