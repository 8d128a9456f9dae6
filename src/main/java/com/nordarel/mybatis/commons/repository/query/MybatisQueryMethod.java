/*
 * Describes one repository method for query lookup, extending Spring Data's QueryMethod with
 * MyBatis details. On construction it records whether the method carries any of the eight MyBatis
 * SQL annotations. It also keeps the MybatisEntityManager, so callers can ask whether the MyBatis
 * configuration already holds a statement for the method.
 */
package com.nordarel.mybatis.commons.repository.query;

import com.nordarel.mybatis.commons.orm.MybatisEntityManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.annotations.UpdateProvider;
import org.springframework.data.projection.ProjectionFactory;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.query.QueryMethod;

public class MybatisQueryMethod extends QueryMethod {
	/**
	 * Annotation types, inline SQL and provider-based, whose presence makes a method count as a
	 * mapper method.
	 */
	private static final Set<Class<? extends Annotation>> sqlAnnotationTypes = new HashSet<Class<? extends Annotation>>();

	static {
		sqlAnnotationTypes.add(Select.class);
		sqlAnnotationTypes.add(Insert.class);
		sqlAnnotationTypes.add(Update.class);
		sqlAnnotationTypes.add(Delete.class);
		sqlAnnotationTypes.add(SelectProvider.class);
		sqlAnnotationTypes.add(InsertProvider.class);
		sqlAnnotationTypes.add(UpdateProvider.class);
		sqlAnnotationTypes.add(DeleteProvider.class);
	}

	private Method method;
	// true when the method carries a MyBatis SQL annotation
	private boolean mapperType;
	private MybatisEntityManager entityManager;

	public MybatisQueryMethod(Method method, RepositoryMetadata metadata, ProjectionFactory factory, MybatisEntityManager entityManager) {
		super(method, metadata, factory);
		this.method = method;
		this.entityManager = entityManager;
		this.mapperType = hasAnnotationType(method, sqlAnnotationTypes);
	}

	public boolean hasStatement(){
		// Only the method name feeds the statement id, so overloads such as findByName(String) and
		// findByName(String, int) resolve to the same statement.
		String statement = getEntityManager().getNamespacedId(method.getName());
		return  getEntityManager().getConfiguration().hasStatement(statement);
	}


	private boolean hasAnnotationType(Method method, Set<Class<? extends Annotation>> types) {
		for (Class<? extends Annotation> type : types) {
			// Method.getAnnotation finds only annotations declared on this method; the loop stops
			// at the first match, so one annotation is enough.
			Annotation annotation = method.getAnnotation(type);
			if (annotation != null) {
				return true;
			}
		}
		return false;
	}

	public Method getQueryMethod() {
		return method;
	}

	public boolean isMapperType() {
		return mapperType;
	}

	public MybatisEntityManager getEntityManager() {
		return entityManager;
	}


}
