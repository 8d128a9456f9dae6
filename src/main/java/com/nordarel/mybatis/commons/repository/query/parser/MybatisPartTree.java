/*
 * Turns a Spring Data derived query method name into a MyBatis dynamic SQL source. buildSqlSource
 * appends to the given base SQL a WHERE clause and, if there is one, an ORDER BY from
 * buildSortSql. The WHERE clause is built from the parsed tree: each OR branch becomes a
 * parenthesised group of AND conditions, one per part. Each part's SQL depends on its type and on
 * how many columns its property maps to. Arguments are bound by position as param1, param2 and so
 * on, and the counter moves on by each part's argument count.
 */
package com.nordarel.mybatis.commons.repository.query.parser;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;
import com.nordarel.mybatis.commons.orm.generation.GenerationManager;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.scripting.xmltags.TrimSqlNode;
import org.apache.ibatis.scripting.xmltags.VarDeclSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;
import org.springframework.data.repository.query.parser.Part;
import org.springframework.data.repository.query.parser.PartTree;

/**
 * MyBatis实现的PartTree
 *
 */
public class MybatisPartTree extends PartTree {

	/**
	 * This matches MyBatis's generic argument names, so param1 is the first method argument and
	 * param2 the second.
	 */
	public static final String GENERIC_NAME_PREFIX = "param";
	private MybatisEntityManager entityManager;

	public MybatisPartTree(MybatisEntityManager entityManager, String source) {
		// PartTree parses the method name against the entity type here. The entity manager is only
		// used later, when SQL is built.
		super(source, entityManager.getEntityInformation().getJavaType());
		this.entityManager = entityManager;
	}

	/**
	 * 构建SQL
	 * 
	 * @param source
	 *            基础SQL
	 * @return 带查询条件与排序的SqlSource
	 */
	public SqlSource buildSqlSource(String source) {
		GenerationManager generationManager = getEntityManager().getGenerationManager();
		MybatisCommonsConfiguration config = getEntityManager().getConfiguration();
		StaticTextSqlNode textSqlNode = new StaticTextSqlNode(source);
		List<SqlNode> whereSqlNodes = new ArrayList<>();
		Iterator<OrPart> it = iterator();
		List<MybatisColumn> columns = null;
		Iterator<MybatisColumn> cit = null;
		MybatisColumn column = null;
		SqlNode andNode = null;
		String property = null;
		String overage = null;
		String path = null;
		OrPart orPart = null;
		Part part = null;
		// The 1-based argument position is shared across all OR branches, so each part binds the
		// argument at its own place in the method signature.
		int index = 1;
		while (it.hasNext()) {
			orPart = it.next();
			List<SqlNode> orContents = new ArrayList<>();
			Iterator<Part> andit = orPart.iterator();
			while (andit.hasNext()) {
				part = andit.next();
				property = part.getProperty().getSegment();
				overage = "." + property;
				path = GENERIC_NAME_PREFIX + index;
				// overage is '.' plus the property name, and removeFirst treats it as a regular
				// expression. If a column's path is param1.name, removing '.name' leaves param1,
				// the argument itself. For param1.address.city with property address, it leaves
				// param1.city, a field of the argument.
				columns = getEntityManager().getColumns(property, path);
				StringBuilder sqlBuilder = new StringBuilder();
				// A property mapped to several columns compares every column with "=", whatever
				// the part type says, but a negated part matches when any column differs, as
				// NotEqCriterion does: "AND (a!=#{..} OR b!=#{..}) ".
				if (columns.size() > 1) {
					boolean negated = part.getType() == Part.Type.NEGATING_SIMPLE_PROPERTY;
					cit = columns.iterator();
					while (cit.hasNext()) {
						column = cit.next();
						sqlBuilder.append(negated ? "OR " : "AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder
								.append(negated ? "!=#{" : "=#{").append(RegExUtils.removeFirst(column.getPropertyPath(), overage))
								.append("} ");
					}
					andNode = new StaticTextSqlNode(sqlBuilder.toString());
					if (negated) {
						andNode = new TrimSqlNode(config, andNode, "AND (", "OR", ") ", "");
					}
				} else {
					column = columns.get(0);
					// For a single-column property, this bound expression is what every comparison
					// below uses.
					String dotProperty = RegExUtils.removeFirst(column.getPropertyPath(), overage);
					switch (part.getType()) {
					case NEGATING_SIMPLE_PROPERTY:
						// '!='
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append("!=#{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					// Example: findByAgeBetween(a, b) at index 1 binds the lower bound through the
					// column path and the upper bound as #{param2}, the next positional argument,
					// not a field.
					case BETWEEN:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder
								.append(" BETWEEN #{").append(dotProperty).append("} ");
						sqlBuilder
								.append("AND #{").append(GENERIC_NAME_PREFIX)
								.append(index + 1).append("}");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					// IS_NULL, IS_NOT_NULL, TRUE and FALSE compare with literals and bind nothing.
					// Their argument count is zero, so index does not move.
					case IS_NOT_NULL:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()))
								.append(" IS NOT NULL ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case IS_NULL:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()))
								.append(" IS NULL ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case TRUE:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()))
								.append(" = true ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case FALSE:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()))
								.append(" = false ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case BEFORE:
					case LESS_THAN:
						// '<'
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append("<#{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case LESS_THAN_EQUAL:
						// '<='
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append("<=#{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case AFTER:
					case GREATER_THAN:
						// '>'
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(">#{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case GREATER_THAN_EQUAL:
						// '>='
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(">=#{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					case NOT_LIKE:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(" NOT LIKE #{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					// LIKE and NOT_LIKE bind the argument exactly as given, so the caller supplies
					// any wildcards.
					case LIKE:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(" LIKE #{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					// The wildcard cases bind a new variable, path_like, whose value
					// likeExpression computes at run time. Example: here 'ab' becomes 'ab%'.
					// Naming it after the path keeps two such parts in one query apart.
					case STARTING_WITH:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(" LIKE #{").append(path).append("_like} ");
						andNode = new MixedSqlNode(Arrays.asList(
								new VarDeclSqlNode(path + "_like", likeExpression(dotProperty, "", "%")),
								new StaticTextSqlNode(sqlBuilder.toString())));
						break;
					case ENDING_WITH:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(" LIKE #{").append(path).append("_like} ");
						andNode = new MixedSqlNode(Arrays.asList(
								new VarDeclSqlNode(path + "_like", likeExpression(dotProperty, "%", "")),
								new StaticTextSqlNode(sqlBuilder.toString())));
						break;
					case CONTAINING:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(" LIKE #{").append(path).append("_like} ");
						andNode = new MixedSqlNode(Arrays.asList(
								new VarDeclSqlNode(path + "_like", likeExpression(dotProperty, "%", "%")),
								new StaticTextSqlNode(sqlBuilder.toString())));
						break;
					case NOT_CONTAINING:
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append(" NOT LIKE #{").append(path).append("_like} ");
						andNode = new MixedSqlNode(Arrays.asList(
								new VarDeclSqlNode(path + "_like", likeExpression(dotProperty, "%", "%")),
								new StaticTextSqlNode(sqlBuilder.toString())));
						break;
					case NOT_IN:
						List<SqlNode> notIn = new ArrayList<SqlNode>();
						// This text becomes the ForEach open string, so 'AND age NOT IN (' appears
						// only when the collection has items.
						sqlBuilder.append(" AND ").append(generationManager.formatColumnName(column.getColumn()))
								.append(" NOT IN (");
						// The column and "(" open the list, which an empty collection leaves out:
						// "AND (1=1 AND age NOT IN (...)) ", or "AND (1=1) " that excludes nothing.
						notIn.add(new StaticTextSqlNode("AND (1=1"));
						// Item and index names carry the path prefix for the same reason. The list
						// is joined with ",".
						notIn.add(new ForEachSqlNode(getEntityManager().getConfiguration(), // configuration
								new StaticTextSqlNode("#{" + path + "_item}"),// contents
								dotProperty, // collection
								false, // nullable
								path + "_index", // index
								path + "_item", // item
								sqlBuilder.toString(), ")", ","));// open, close, separator
						// This closes the '(1=1' group whether or not the list was written.
						notIn.add(new StaticTextSqlNode(") "));
						andNode = new MixedSqlNode(notIn);
						break;
					case IN:
						List<SqlNode> in = new ArrayList<SqlNode>();
						// Because the open string starts with OR, the item list is OR-ed onto 1=0,
						// which is always false on its own.
						sqlBuilder.append(" OR ").append(generationManager.formatColumnName(column.getColumn()))
								.append(" IN (");
						// "AND (1=0 OR age IN (...)) ", or for an empty collection "AND (1=0) "
						// that matches nothing.
						in.add(new StaticTextSqlNode("AND (1=0"));
						// Because nullable is false, MyBatis rejects a null collection instead of
						// treating it as empty.
						in.add(new ForEachSqlNode(getEntityManager().getConfiguration(), // configuration
								new StaticTextSqlNode("#{" + path + "_item}"),// contents
								dotProperty, // collection
								false, // nullable
								path + "_index", // index
								path + "_item", // item
								sqlBuilder.toString(), ")", ","));// open, close, separator
						in.add(new StaticTextSqlNode(") "));
						andNode = new MixedSqlNode(in);
						break;
					case SIMPLE_PROPERTY:
					default:
						// '='
						sqlBuilder.append("AND ").append(generationManager.formatColumnName(column.getColumn()));
						sqlBuilder.append("=#{").append(dotProperty).append("} ");
						andNode = new StaticTextSqlNode(sqlBuilder.toString());
						break;
					}
				}
				orContents.add(andNode);
				// BETWEEN uses two positions, the literal checks use none, and the rest use one
				// each.
				index += part.getNumberOfArguments();// 参数的占用数
			}
			// This trim removes the first 'AND' and wraps the branch in ' OR (...) '. Example:
			// findByNameAndAgeOrEmail gives ' OR (name=#{param1} AND age=#{param2} ) OR
			// (email=#{param3} ) '.
			whereSqlNodes.add(new TrimSqlNode(config, new MixedSqlNode(orContents), " OR (", "AND", ") ", ""));
		}
		// WhereSqlNode removes the leading OR of the first branch and adds WHERE. With no parts,
		// it writes nothing.
		WhereSqlNode whereSqlNode = new WhereSqlNode(getEntityManager().getConfiguration(),
				new MixedSqlNode(whereSqlNodes));
		List<SqlNode> contents = new ArrayList<SqlNode>();
		contents.add(textSqlNode);
		contents.add(whereSqlNode);
		// The sort text is appended only when it is not blank, right after the WHERE.
		String sort = buildSortSql();
		if (StringUtils.isNotBlank(sort)) {
			contents.add(new StaticTextSqlNode(sort));
		}
		MixedSqlNode sqlNode = new MixedSqlNode(contents);
		return new DynamicSqlSource(getEntityManager().getConfiguration(), sqlNode);
	}

	/**
	 * OGNL表达式：在参数值前后拼接通配符，null值按空字符串处理
	 */
	private static String likeExpression(String property, String prefix, String suffix) {
		// Example: likeExpression("param1", "%", "") yields the OGNL "%" + (param1 == null ? "" :
		// param1) + "", so a null value becomes a bare '%'.
		return "\"" + prefix + "\" + (" + property + " == null ? \"\" : " + property + ") + \"" + suffix + "\"";
	}

	/**
	 * 构造排序SQL
	 * 
	 * @return 排序SQL
	 */
	public String buildSortSql() {
		// The Sort comes from the method name's OrderBy clause as parsed by PartTree. MybatisUtils
		// renders it for the configured dialect and the entity type.
		return MybatisUtils.buildSortSql(getSort(), getEntityManager().getConfiguration().getDialect(),
				getEntityManager().getEntityInformation().getJavaType());
	}

	public MybatisEntityManager getEntityManager() {
		return entityManager;
	}

}
