/*
 * Saves an entity through MyBatis statements that it builds and registers itself. onBuildStatment
 * must run first: it names the insert-id and update statements, then builds the INSERT and UPDATE
 * SQL from the entity's columns. With an id strategy, it also registers a select that runs as the
 * insert's key generator. execute takes the entity as param1 and the table name as param2. It
 * fills a UUID id where that strategy applies, then inserts a new entity or updates an existing
 * one, and returns the same instance.
 */
package com.nordarel.mybatis.commons.repository.query.executor;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationType;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumnSqlNode;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.executor.keygen.SelectKeyGenerator;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;

import static org.apache.ibatis.reflection.ParamNameResolver.GENERIC_NAME_PREFIX;

/**
 * 
 * Base方法中的save执行者
 *
 * @param <T>
 *            实体类
 */
public class SaveRepositoryExecutor<T> extends AbstractRepositoryExecutor<T> {

	/**
	 * Namespaced statement ids are set in onBuildStatment before either build method reads them.
	 * The INSERT itself is registered under getStatement(), not under a field.
	 */
	private String insertIdStatement;
	private String updateStatement;

	public SaveRepositoryExecutor(MybatisEntityManager entityManager, Class<?> repositoryClass, String method,
			Class<?>... type) {
		super(entityManager, repositoryClass, method, type);
	}

	public SaveRepositoryExecutor(MybatisEntityManager entityManager, Method method) {
		super(entityManager, method);
	}

	@Override
	public T execute(Object... parameters) {
		// The first argument is the entity and the second is the table name. Both are passed on
		// whole to defaultInsert or defaultUpdate.
		Object entity = parameters[0];
		String tableName = (String) parameters[1];
		// isNew alone chooses between INSERT and UPDATE. The id checks below apply only to a new
		// entity that has a single id still set to null.
		boolean isNew = getEntityManager().getEntityInformation().isNew(entity);
		if (isNew) {
			boolean isComposite = getEntityManager().getEntityInformation().isComposite();
			if (!isComposite) {
				Object id = getEntityManager().getEntityInformation().getId(entity);
				if (id == null) {
					GenerationType generationType = getEntityManager().getGenerationManager().getGenerationType();
					// Only UUID generation fills the id before the insert. Other strategies get
					// their key from the insert's key generator, read in defaultInsert.
					if (generationType == GenerationType.UUID) {
						try {
							getEntityManager().getEntityInformation().setId(entity, MybatisUtils.getUUID());
						} catch (IllegalAccessException e) {
							// If setting the id fails, the error is printed and the insert still
							// runs with the id left null.
							e.printStackTrace();
						}
					}
				}
			}
			defaultInsert(entity, tableName);
		} else {
			defaultUpdate(entity, tableName);
		}
		// The same instance is returned, now carrying any id set above or in defaultInsert.
		return (T) entity;
	}

	@Override
	protected void onBuildStatment() {
		// Both ids must exist before the builds. buildInsertStatement registers insertIdStatement
		// and then looks it up for its key generator, and buildUpdateStatement registers under
		// updateStatement.
		insertIdStatement = getEntityManager().getNamespacedId("_defaultInsertId");
		updateStatement = getEntityManager().getNamespacedId("_defaultUpdate");
		buildInsertStatement();
		buildUpdateStatement();
	}

	/**
	 * 执行SQL其默认的Insert操作
	 * 
	 * @param parameters
	 *            其中第一个参数为实体类,第二个参数为表名
	 * @return 返回实体类
	 */
	protected Object defaultInsert(Object... parameters) {
		Object entity = parameters[0];
		Map<String, Object> parameterObject = (Map<String, Object>) createParameterObject(parameters, false);
		getEntityManager().getSqlSessionTemplate().insert(getStatement(), parameterObject);
		// With an id strategy, the insert's key generator has read the key back through the id
		// statement, on the insert's own connection, into the parameters. A null result leaves the
		// entity's id untouched.
		if (getEntityManager().getGenerationManager().hasIdStrategy()) {
			// The cast to Long matches the Long result type that buildInsertIdStatment gives the
			// id select.
			Long id = (Long) parameterObject.get("id");
			if (id != null) {
				try {
					getEntityManager().getEntityInformation().setId(entity, id);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return entity;
	}

	/**
	 * 执行SQL其默认的Update操作
	 * 
	 * @param parameters
	 *            其中第一个参数为实体类，第二个参数为表名
	 * @return 返回实体类
	 */
	protected Object defaultUpdate(Object... parameters) {
		Object entity = parameters[0];
		Object parameterObject = createParameterObject(parameters, false);
		// The affected row count is discarded, and the entity is returned as it was passed in.
		getEntityManager().getSqlSessionTemplate().update(updateStatement, parameterObject);
		return entity;
	}

	/**
	 * 构建保存此实体保存Statement
	 * 
	 */
	protected void buildInsertStatement() {
		// Example with a strategy, no sequence column SQL, and columns id (primary) then name: id
		// is skipped, and the result is INSERT INTO ${param2} (name) VALUES(#{<name path>}).
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		boolean hasStrategy = generationManager.hasIdStrategy();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder valuesSqlBuilder = new StringBuilder();
		// ${param2} splices the table name into the text on every call, which is why a
		// DynamicSqlSource over a TextSqlNode is used below.
		sqlBuilder.append("INSERT INTO ${").append(GENERIC_NAME_PREFIX).append("2").append("} (");
		valuesSqlBuilder.append("VALUES(");
		List<MybatisColumn> columns = getEntityManager()
				.getEntityColumns(GENERIC_NAME_PREFIX + 1);
		Iterator<MybatisColumn> it = columns.iterator();
		MybatisColumn column = null;
		while (it.hasNext()) {
			column = it.next();
			if (hasStrategy && column.isPrimary()) {
				buildInsertIdStatment(column.getColumn());
				// If the generation manager asks for it, the id column is inserted with its
				// sequence value expression. Otherwise it stays out of both lists.
				if (generationManager.needSequenceIdColumnSql()) {
					sqlBuilder.append(generationManager.formatColumnName(column.getColumn()));
					valuesSqlBuilder.append(generationManager.getSequenceIdColumnValue());
					if (it.hasNext()) {
						sqlBuilder.append(",");
						valuesSqlBuilder.append(",");
					}
				}
			} else {
				sqlBuilder.append(generationManager.formatColumnName(column.getColumn()));
				valuesSqlBuilder.append("#{").append(column.getPropertyPath()).append("}");
				if (it.hasNext()) {
					sqlBuilder.append(",");
					valuesSqlBuilder.append(",");
				}
			}
		}
		// The primary column left to the generator may be the last one, as an id declared in a
		// superclass is, and then a comma trails both lists.
		if (StringUtils.endsWith(sqlBuilder, ",")) {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
			valuesSqlBuilder.setLength(valuesSqlBuilder.length() - 1);
		}
		valuesSqlBuilder.append(")");
		sqlBuilder.append(") ").append(valuesSqlBuilder.toString());
		String id = getStatement();
		String sql = sqlBuilder.toString();
		SqlCommandType sqlCommandType = SqlCommandType.INSERT;
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new TextSqlNode(sql));
		// With executeBefore false, the id select runs after the INSERT and writes its value into
		// the parameter map that defaultInsert reads.
		KeyGenerator keyGenerator = hasStrategy
				? new SelectKeyGenerator(getEntityManager().getConfiguration().getMappedStatement(insertIdStatement), false)
				: NoKeyGenerator.INSTANCE;
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, null, MapperMethod.ParamMap.class, null,
				Integer.class, keyGenerator);
	}

	/**
	 * 构建保存此实体生效的ID SQL Statment
	 * 
	 * @param idColumn
	 *            SQL中的ID列名
	 */
	protected void buildInsertIdStatment(String idColumn) {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		String id = insertIdStatement;
		// The generation manager supplies the SQL for the id column. SqlSourceBuilder parses it
		// once into a fixed source whose single Long value the key generator copies back.
		String sql = generationManager.getSequenceIdSql(idColumn);
		SqlCommandType sqlCommandType = SqlCommandType.SELECT;
		SqlSourceBuilder builder = new SqlSourceBuilder(getEntityManager().getConfiguration());
		SqlSource sqlSource = builder.parse(sql, MapperMethod.ParamMap.class, new HashMap<>());
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class, Long.class);
	}

	/**
	 * 基于实体类的默认更新SQL
	 * 
	 */
	protected void buildUpdateStatement() {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder whereBuilder = new StringBuilder();
		List<SqlNode> contents = new ArrayList<>();
		List<MybatisColumn> columns = getEntityManager()
				.getEntityColumns(GENERIC_NAME_PREFIX + 1);
		Iterator<MybatisColumn> it = columns.iterator();
		MybatisColumn column = null;
		// The head uses the same ${param2} table splice as the INSERT. The entity is param1.
		sqlBuilder.append("UPDATE ${").append(GENERIC_NAME_PREFIX).append("2").append("} SET ");
		contents.add(new TextSqlNode(sqlBuilder.toString()));
		whereBuilder.append(" WHERE ");
		while (it.hasNext()) {
			column = it.next();
			// Every primary column joins the WHERE clause, so a composite key gives ' WHERE
			// a=#{..} AND b=#{..} AND ' before the trim below.
			if (column.isPrimary()) {
				whereBuilder.append(generationManager.formatColumnName(column.getColumn())).append("=");
				whereBuilder.append("#{").append(column.getPropertyPath()).append("} AND ");
			}
		}
		// MybatisColumnSqlNode writes the SET list at run time, with ',' between items.
		contents.add(new MybatisColumnSqlNode(generationManager, columns, ","));
		// This removes the trailing 'AND ' (four characters), so ' WHERE id=#{..} AND ' becomes '
		// WHERE id=#{..} '.
		whereBuilder.delete(whereBuilder.length() - 4, whereBuilder.length());
		contents.add(new TextSqlNode(whereBuilder.toString()));
		String id = updateStatement;
		SqlCommandType sqlCommandType = SqlCommandType.UPDATE;
		// The three nodes render in order: the UPDATE head, the SET list, then the WHERE clause.
		SqlSource sqlSource = new DynamicSqlSource(getEntityManager().getConfiguration(), new MixedSqlNode(contents));
		getEntityManager().addMappedStatement(id, sqlSource, sqlCommandType, MapperMethod.ParamMap.class,
				Integer.class);
	}

}
