/*
 * Builds mapper proxies that route calls through MybatisCommonsMapperProxy instead of the stock
 * MapperProxy. newInstance reads the superclass's private mapperInterface and methodCache fields,
 * wraps them with the session in the custom proxy, and passes that proxy to the inherited
 * newInstance overload. The cache map comes from the superclass field itself, so proxies built by
 * one factory share it.
 */
package com.nordarel.mybatis.commons.repository.config;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.binding.MapperProxy;
import org.apache.ibatis.binding.MapperProxyFactory;
import org.apache.ibatis.session.SqlSession;

/**
 * 创建MybatisCommonsMapperProxy代理的代理工厂类<br>
 * 通过反射读取父类的私有变量，再使用原先的newInstance方法
 * @see org.apache.ibatis.binding.MapperProxyFactory
 * @param <T>
 */
public class MybatisCommonsMapperProxyFactory<T> extends MapperProxyFactory<T> {

  public MybatisCommonsMapperProxyFactory(Class<T> mapperInterface) {
    super(mapperInterface);
  }

  @Override
  public T newInstance(SqlSession sqlSession) {
    Class<T> mapperInterface = null;
    Map<Method, MapperMethod> methodCache = null;
    try {
      // The true flag forces access to private fields, and the string names must match the
      // superclass's field names exactly.
      mapperInterface = (Class<T>) FieldUtils.readField(this, "mapperInterface", true);
      methodCache = (Map<Method, MapperMethod>) FieldUtils.readField(this, "methodCache", true);
      final MapperProxy<T> mapperProxy = new MybatisCommonsMapperProxy<T>(sqlSession, mapperInterface, methodCache);
      // This inherited overload creates the JDK proxy for mapperInterface around the custom
      // handler.
      return newInstance(mapperProxy);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    // Reached only after reflection throws IllegalAccessException, so the caller gets null instead
    // of a mapper.
    return null;
  }
}
