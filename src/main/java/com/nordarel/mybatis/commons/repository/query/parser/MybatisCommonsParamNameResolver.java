package com.nordarel.mybatis.commons.repository.query.parser;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.reflection.ParamNameResolver;
import org.apache.ibatis.session.Configuration;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Names every argument, one argument too, by its {@link Param} or its parameter name, and also
 * param1...paramN by its position in the method, which the generated SQL reads.
 */
public class MybatisCommonsParamNameResolver extends ParamNameResolver {

	private final String[] names;

	public MybatisCommonsParamNameResolver(Configuration config, Method method) {
		super(config, method);
		Parameter[] parameters = method.getParameters();
		names = new String[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Param param = parameters[i].getAnnotation(Param.class);
			names[i] = param != null ? param.value() : parameters[i].getName();
		}
	}

	@Override
	public Object getNamedParams(Object[] args) {
		return getNamedParams(args, false);
	}

	/**
	 * @param isPageCount 为true时去掉Pageable与Sort参数，分页的总数查询既不分页也不排序
	 */
	public Object getNamedParams(Object[] args, boolean isPageCount) {
		MapperMethod.ParamMap<Object> params = new MapperMethod.ParamMap<>();
		for (int i = 0; args != null && i < args.length; i++) {
			if (isPageCount && (args[i] instanceof Pageable || args[i] instanceof Sort)) {
				continue;
			}
			params.put(names[i], args[i]);
			params.put(GENERIC_NAME_PREFIX + (i + 1), args[i]);
		}
		return params;
	}
}
