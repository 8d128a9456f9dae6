/*
 * Runs mapper interface calls through MapperMethod objects whose parameter-name resolver is
 * MybatisCommonsParamNameResolver. invoke hands Object and default methods to MapperProxy. Every
 * other method goes through cachedMapperMethod, which reads the superclass's private fields and
 * builds and patches a MapperMethod on a cache miss. Later calls for the same Method reuse the
 * cached invoker.
 */
package org.apache.ibatis.binding;

import com.nordarel.mybatis.commons.repository.query.parser.MybatisCommonsParamNameResolver;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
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
      Map<Method, MapperProxy.MapperMethodInvoker> methodCache) {
    super(sqlSession, mapperInterface, methodCache);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Object中声明的方法与接口的默认方法，交给父类MapperProxy处理
    if (Object.class.equals(method.getDeclaringClass()) || method.isDefault()) {
      return super.invoke(proxy, method, args);
    }
    
    // 使用本类的cachedMapperMethod，以替换参数名解析器
    SqlSession sqlSession = (SqlSession) FieldUtils.readField(this, "sqlSession", true);
    // Invokers are created and cached in cachedMapperMethod below, so every non-default
    // interface method runs with the replaced parameter name resolver.
    final MapperProxy.MapperMethodInvoker invoker = this.cachedMapperMethod(method);
    // The lambda invoker ignores proxy and method and executes against the session passed here.
    return invoker.invoke(proxy, method, args, sqlSession);
  }

  /**
   * 用反射来替代父类中进行缓存mapperMethod的方法
   * @param method
   * @return
   */
  protected MapperProxy.MapperMethodInvoker cachedMapperMethod(Method method) {
    
    Class<T> mapperInterface = null;
    Map<Method, MapperProxy.MapperMethodInvoker> methodCache = null;
    SqlSession sqlSession = null;
    
    try {
      mapperInterface = (Class<T>) FieldUtils.readField(this, "mapperInterface", true);
      methodCache = (Map<Method, MapperProxy.MapperMethodInvoker>) FieldUtils.readField(this, "methodCache", true);
      sqlSession = (SqlSession) FieldUtils.readField(this, "sqlSession", true);

      // A cached invoker is returned unchanged, so only a miss installs the replaced resolver.
      MapperProxy.MapperMethodInvoker invoker = methodCache.get(method);
      
      if (invoker == null) {
        // The constructor builds the signature with the default resolver, which the next steps
        // overwrite.
        MapperMethod mapperMethod = new MapperMethod(mapperInterface, method, sqlSession.getConfiguration());
        // 不得不反射调用，否则无法改变其私有变量的值
        MybatisCommonsParamNameResolver resolver = new MybatisCommonsParamNameResolver(sqlSession.getConfiguration(),method);
        // The signature sits in MapperMethod's private field named method, and its resolver
        // decides how args become the SQL parameter object during execute.
        MapperMethod.MethodSignature methodSignature = (MapperMethod.MethodSignature) FieldUtils.readField(mapperMethod, "method", true);
        FieldUtils.writeField(methodSignature, "paramNameResolver", resolver, true);
        invoker = (p, m, a, s) -> mapperMethod.execute(s, a);
        methodCache.put(method, invoker);
      }
      return invoker;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    // Reached only when a reflective read or write throws IllegalAccessException.
    return null;
  }
}
