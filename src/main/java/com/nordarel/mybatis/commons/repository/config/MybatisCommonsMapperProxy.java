package com.nordarel.mybatis.commons.repository.config;

import com.nordarel.mybatis.commons.repository.query.parser.MybatisCommonsParamNameResolver;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.binding.MapperProxy;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.SqlSession;

public class MybatisCommonsMapperProxy<T> extends MapperProxy<T> {
  
  private static final long serialVersionUID = -2465620582991346862L;
  /**
   * @see org.apache.ibatis.binding.MapperProxy
   * @param sqlSession
   * @param mapperInterface
   * @param methodCache
   */
  public MybatisCommonsMapperProxy(SqlSession sqlSession, Class<T> mapperInterface,
      Map<Method, MapperMethod> methodCache) {
    super(sqlSession, mapperInterface, methodCache);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      // Object中声明的方法直接在本对象上调用
      if (Object.class.equals(method.getDeclaringClass())) {
        return method.invoke(this, args);
      } else if ((boolean) MethodUtils.invokeMethod(this, true, "isDefaultMethod", method))
      // 接口的默认方法，通过反射调用父类MapperProxy中的方法处理
        return (Object) MethodUtils.invokeMethod(this, true, "invokeDefaultMethod", proxy,
            method, args);
    } catch (Throwable t) {
      // Reflective calls wrap what the target throws, so this unwraps it and the caller gets the
      // original exception.
      throw ExceptionUtil.unwrapThrowable(t);
    }
    
    // 使用本类的cachedMapperMethod，以替换参数名解析器
    SqlSession sqlSession = (SqlSession) FieldUtils.readField(this, "sqlSession", true);
    // Private MapperMethod instances are created and cached in cachedMapperMethod below, so every
    // non-default interface method runs with the replaced parameter name resolver.
    final MapperMethod mapperMethod = this.cachedMapperMethod(method);
    return mapperMethod.execute(sqlSession, args);
  }

  /**
   * 用反射来替代父类中进行缓存mapperMethod的方法
   * @param method
   * @return
   */
  protected MapperMethod cachedMapperMethod(Method method) {
    
    Class<T> mapperInterface = null;
    Map<Method, MapperMethod> methodCache = null;
    SqlSession sqlSession = null;
    
    try {
      mapperInterface = (Class<T>) FieldUtils.readField(this, "mapperInterface", true);
      methodCache = (Map<Method, MapperMethod>) FieldUtils.readField(this, "methodCache", true);
      sqlSession = (SqlSession) FieldUtils.readField(this, "sqlSession", true);

      MapperMethod mapperMethod = methodCache.get(method);
      
      if (mapperMethod == null) {
        mapperMethod = new MapperMethod(mapperInterface, method, sqlSession.getConfiguration());
        // 不得不反射调用，否则无法改变其私有变量的值
        MybatisCommonsParamNameResolver resolver = new MybatisCommonsParamNameResolver(sqlSession.getConfiguration(),method);
        // The resolver is swapped in through MyBatis's private field names "method" and
        // "paramNameResolver", so both must match the MyBatis version in use.
        MapperMethod.MethodSignature methodSignature = (MapperMethod.MethodSignature) FieldUtils.readField(mapperMethod, "method", true);
        FieldUtils.writeField(methodSignature, "paramNameResolver", resolver, true);
        // The method is cached only after its resolver is replaced, so no cached entry still has
        // the default resolver.
        methodCache.put(method, mapperMethod);
      }
      return mapperMethod;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }
}
