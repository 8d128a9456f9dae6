/*
 * Registers, for one repository interface, a MyBatis namespace named after that interface and a
 * result map for its entity, built from the entity's fields and recursing into nested entity
 * types, before handing that namespace to the configuration's XML mapper parsing. The constructor
 * fixes the order: fields, the generation manager, the builder assistant, then the result map.
 * Later callers use the same assistant to add mapped statements under that namespace, and read
 * table and column data for SQL generation.
 */
package com.nordarel.mybatis.commons.orm;

import com.nordarel.mybatis.commons.annotations.Column;
import com.nordarel.mybatis.commons.annotations.Table;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;
import com.nordarel.mybatis.commons.repository.query.parser.NullTypeHandler;
import com.nordarel.mybatis.commons.repository.support.MybatisEntityInformation;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.builder.ResultMapResolver;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.ResultSetType;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.mapping.StatementType;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.repository.core.RepositoryInformation;

public class MybatisEntityManager {

	private MybatisEntityInformation entityInformation;
	
	private SqlSessionTemplate sqlSessionTemplate;
	
	private MybatisCommonsConfiguration configuration;
	
	private RepositoryInformation repositoryInformation;
	
	private MapperBuilderAssistant assistant;
	
	private GenerationManager generationManager;
	
	public MybatisEntityManager(RepositoryInformation repositoryInformation,MybatisEntityInformation entityInformation,
			SqlSessionTemplate sqlSessionTemplate,MybatisCommonsConfiguration configuration){
		this.repositoryInformation=repositoryInformation;
		this.entityInformation=entityInformation;
		this.sqlSessionTemplate=sqlSessionTemplate;
		this.configuration=configuration;
		// Built before init; its constructor reads only entity information and the configuration's
		// dialect, so it does not need the assistant yet.
		this.generationManager=new GenerationManager(this);
		
		// init must come first, because every namespace lookup and buildResultMap call goes
		// through the assistant it creates.
		init();
		initEntityResultMap();
	}

	public MybatisEntityInformation getEntityInformation() {
		return entityInformation;
	}

	public SqlSessionTemplate getSqlSessionTemplate() {
		return sqlSessionTemplate;
	}

	public MybatisCommonsConfiguration getConfiguration() {
		return configuration;
	}
	
	public RepositoryInformation getRepositoryInformation(){
		return this.repositoryInformation;
	}
	
	public String getNamespacedId(String name){
		// For namespace com.x.UserRepository and name findAll this gives
		// com.x.UserRepository.findAll.
		return assistant.getCurrentNamespace()+"."+name;
	}
	
	public String getCurrentNamespace(){
		return assistant.getCurrentNamespace();
	}
	
	public String getEntityResultMapId(){
		// Matches the id that buildResultMap registers for the entity, since both join the
		// namespace and the simple class name.
		return this.getNamespacedId(entityInformation.getJavaType().getSimpleName());
	}
	
	public String getTablename(){
		Class<?> domainClass=this.getEntityInformation().getJavaType();
		String tableName=this.getEntityInformation().getJavaType().getSimpleName();
		Table table=domainClass.getAnnotation(Table.class);
		if(table!=null){
			// A blank @Table value keeps the simple class name, so an unannotated User class maps
			// to table User.
			tableName=this.getAttribute(table.value(), tableName);
		}
		return tableName;
	}
	
	/**
	 * Every overload fills the arguments it lacks with null and ends in the eight-argument form
	 * with NoKeyGenerator.
	 */
	public void addMappedStatement(String id, SqlSource sqlSource, SqlCommandType sqlCommandType, Class<?> parameterType, Class<?> resultType){
		addMappedStatement(id, sqlSource, sqlCommandType,null, parameterType,null, resultType);
	}
	
	public void addMappedStatement(String id, SqlSource sqlSource, SqlCommandType sqlCommandType,String parameterMapName,String resultMapName, Class<?> resultType){
		addMappedStatement(id, sqlSource, sqlCommandType, parameterMapName,null, resultMapName, resultType);
	}
	
	public void addMappedStatement(String id, SqlSource sqlSource, SqlCommandType sqlCommandType,Class<?> parameterType,String resultMapName, Class<?> resultType){
		addMappedStatement(id, sqlSource, sqlCommandType, null,parameterType, resultMapName, resultType);
	}
	
	public void addMappedStatement(String id, SqlSource sqlSource, SqlCommandType sqlCommandType,String parameterMapName, Class<?> resultType){
		addMappedStatement(id, sqlSource, sqlCommandType, parameterMapName,null, null, resultType);
	}
	
	public void addMappedStatement(String id, SqlSource sqlSource, SqlCommandType sqlCommandType,String parameterMapName,Class<?> parameterType, String resultMapName, Class<?> resultType){
		addMappedStatement(id, sqlSource, sqlCommandType, parameterMapName, parameterType, resultMapName, resultType, NoKeyGenerator.INSTANCE);
	}
	
	/**
	 * Selects use the cache and never flush it, and all other commands flush it and skip the
	 * cache. NoKeyGenerator means nothing is generated for keyProperty "id"; a SelectKeyGenerator
	 * puts the key that its statement reads under "id" in the parameters.
	 */
	public void addMappedStatement(String id, SqlSource sqlSource, SqlCommandType sqlCommandType,String parameterMapName,Class<?> parameterType, String resultMapName, Class<?> resultType, KeyGenerator keyGenerator){
		Integer fetchSize = null;
		Integer timeout=null;
		// Fetch size and timeout are left unset; statements are prepared and read results forward
		// only.
		StatementType statementType=StatementType.PREPARED;
		ResultSetType resultSetType=ResultSetType.FORWARD_ONLY;
		boolean isSelect=sqlCommandType==SqlCommandType.SELECT;
		boolean flushCache=!isSelect;
		boolean useCache=isSelect;
		String keyProperty="id";
		String keyColumn=null;
		// The assistant prefixes id with the current namespace, so callers pass a bare name; the
		// literal false is resultOrdered and the null is databaseId.
		assistant.addMappedStatement(id, sqlSource, statementType, sqlCommandType, fetchSize, timeout, parameterMapName, parameterType, resultMapName, resultType, resultSetType, flushCache, useCache, false, keyGenerator, keyProperty, keyColumn, null, configuration.getLanguageDriver(null));
	}
	
	public List<MybatisColumn> getColumns(String property){
		return getColumns(property, "");
	}
	
	public List<MybatisColumn> getColumns(String property,String path){
		return MybatisColumn.getColumns(
				this.getConfiguration().getTypeHandlerRegistry(), 
				this.getEntityInformation().getJavaType(), 
				property,
				path);
	}
	
	private void init(){
		// Resource label for the assistant, so com.x.UserRepository becomes
		// com/x/UserRepository.java (best guess); the namespace below is the interface's full
		// name.
		String source=this.getRepositoryInformation().getRepositoryInterface().getName().replaceAll("\\.", "/")+".java (best guess)";
		assistant=new MapperBuilderAssistant(configuration, source);
		assistant.setCurrentNamespace(this.getRepositoryInformation().getRepositoryInterface().getName());
	}
	
	// 构造实体类的resultMap
	protected void initEntityResultMap(){
		buildResultMap(entityInformation.getJavaType());
		// Runs after the entity result map is registered, with the interface name as namespace.
		configuration.parseXMLMapperBuilder(assistant.getCurrentNamespace());
	}

	/**
	 * Result map ids already started by this manager, checked by buildResultMap so each type is
	 * built once.
	 */
	protected Set<String> mapIds=new HashSet<String>();
	
	protected String buildResultMap(Class<?> entityType){
		String id=entityType.getSimpleName();
		String mapid=assistant.applyCurrentNamespace(id, false);
		if(mapIds.contains(mapid)){
			return mapid;
		}
		// Added before the mappings are built so a cycle ends: building Dept with a List<Employee>
		// field recurses into Employee, whose Dept field finds the Dept id here and returns it
		// instead of recursing again.
		mapIds.add(mapid);
		List<ResultMapping> resultMappings=buildResultMappings(entityType);
		// No extends and no discriminator, with auto mapping on; resolve registers the map in the
		// configuration and returns it with its namespaced id.
		ResultMapResolver resultMapResolver=new ResultMapResolver(assistant, id, entityType, null, null, resultMappings, true);
		ResultMap rm=resultMapResolver.resolve();
		return rm.getId();
	}
	
	/**
	 * 根据实体类型构造resultMappings
	 * @param entityType 实体类型
	 * @return ResultMapping集合
	 */
	protected List<ResultMapping> buildResultMappings(Class<?> entityType) {
		List<ResultMapping> resultMappings=new ArrayList<ResultMapping>();
		
		// getAllFields includes inherited fields; static and @Transient ones are left out of the
		// map.
		Field[] fields=FieldUtils.getAllFields(entityType);
		for(Field field:fields){
			if(Modifier.isStatic(field.getModifiers())){
				continue;
			}
			if(field.getAnnotation(Transient.class)!=null){
				continue;
			}
			ResultMapping resultMapping=buildResultMapping(entityType,field);
			resultMappings.add(resultMapping);
		}
		return resultMappings;
	}
	
	public ResultMapping buildResultMapping(Class<?> entityType,Field field){
		String property=field.getName();
		// Default column name, replaced below by a non-empty @Column value.
		String column=MybatisUtils.toSqlColumnName(property);
		Class<?> javaTypeClass=field.getType();
		JdbcType jdbcTypeEnum=null;
		String nestedSelect=null;
		String nestedResultMap=null;
		String notNullColumn=null;
		String columnPrefix=null;
		Class<? extends TypeHandler<?>> typeHandlerClass=null;
		String resultSet=null;
		String foreignColumn=null;
		// Starts from the global lazy-loading setting; a non-blank fetchType overrides it, with
		// lazy giving true and any other value, such as eager, giving false.
		boolean lazy=configuration.isLazyLoadingEnabled();
		
		// 处理字段或其getter上的注解，与MybatisColumn一致
		Column columnAnnotation=MybatisUtils.getAnnotation(entityType, field, Column.class);
		if(columnAnnotation!=null){
			if(StringUtils.isNotEmpty(columnAnnotation.value())){
				column=columnAnnotation.value();
			}
			jdbcTypeEnum=columnAnnotation.jdbcType();
			// getNullAttr turns blank annotation strings into null, so unset attributes read as
			// absent.
			nestedSelect=getNullAttr(columnAnnotation.select());
			nestedResultMap=getNullAttr(columnAnnotation.resultMap());
			notNullColumn=getNullAttr(columnAnnotation.notNullColumn());
			columnPrefix=getNullAttr(columnAnnotation.columnPrefix());
			resultSet=getNullAttr(columnAnnotation.resultSet());
			foreignColumn=getNullAttr(columnAnnotation.foreignColumn());
			lazy=StringUtils.isNotBlank(columnAnnotation.fetchType())?StringUtils.equals("lazy",columnAnnotation.fetchType()):lazy;
			// NullTypeHandler is the marker for no handler and becomes null.
			typeHandlerClass=columnAnnotation.typeHandler()!=NullTypeHandler.class?columnAnnotation.typeHandler():null;
		}
		
		List<ResultFlag> flags = new ArrayList<ResultFlag>();
		// @Id is read from the field itself.
		if(field.getAnnotation(Id.class)!=null){
			flags.add(ResultFlag.ID);
		}
		// A field with no nested select or result map and no registered type handler is taken as a
		// nested entity and gets its own result map through buildResultMap.
		if(StringUtils.isBlank(nestedResultMap)&&StringUtils.isBlank(nestedSelect)){
			if(!configuration.getTypeHandlerRegistry().hasTypeHandler(javaTypeClass)){
				Class<?> type=javaTypeClass;
				
				if(Collection.class.isAssignableFrom(javaTypeClass)){
					// Collections map their element type from the first generic argument, so
					// List<Address> gives Address; a raw collection fails this cast.
					ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
					type = (Class<?>) parameterizedType.getActualTypeArguments()[0];
				}
				nestedResultMap=buildResultMap(type);
			}
		}
		
		return assistant.buildResultMapping(entityType, property, column, javaTypeClass, jdbcTypeEnum, nestedSelect, nestedResultMap, notNullColumn, columnPrefix, typeHandlerClass, flags, resultSet, foreignColumn, lazy);
	}
	
	private String getAttribute(String value,String defaultValue){
		// Blank means null, empty or whitespace only; all three yield defaultValue.
		return StringUtils.isBlank(value)?defaultValue:value;
	}
	
	private String getNullAttr(String value){
		return getAttribute(value, null);
	}
	
	public List<MybatisColumn> getEntityColumns(){
		// Column lists come from MybatisColumn for the entity type, using the configuration's type
		// handler registry.
		return MybatisColumn.getMybatisColumns(getConfiguration().getTypeHandlerRegistry(), this.getEntityInformation().getJavaType());
	}
	
	public List<MybatisColumn> getEntityColumns(String prefix){
		return MybatisColumn.getMybatisColumns(getConfiguration().getTypeHandlerRegistry(), this.getEntityInformation().getJavaType(),prefix);
	}
	
	public GenerationManager getGenerationManager(){
		return generationManager;
	}
}
