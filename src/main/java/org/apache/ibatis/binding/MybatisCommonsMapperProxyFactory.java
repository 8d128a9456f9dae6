/*
 * Overrides proxy creation so each mapper gets a MybatisCommonsMapperProxy handler, reusing the
 * superclass's mapper interface and method cache, which it reads by reflection.
 */
package org.apache.ibatis.binding;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.session.SqlSession;

public class MybatisCommonsMapperProxyFactory<T> extends MapperProxyFactory<T> {

    public MybatisCommonsMapperProxyFactory(Class<T> mapperInterface) {
        super(mapperInterface);
    }

    public T newInstance(SqlSession sqlSession) {
        Class<T> mapperInterface = null;
        Map<Method, MapperProxy.MapperMethodInvoker> methodCache = null;
        try {
            // Fields are read by name with forced access; if access fails, the stack trace is
            // printed and null is returned.
            mapperInterface = (Class<T>) FieldUtils.readField(this, "mapperInterface", true);
            methodCache = (Map<Method, MapperProxy.MapperMethodInvoker>) FieldUtils.readField(this, "methodCache", true);
            MapperProxy<T> mapperProxy = new MybatisCommonsMapperProxy<T>(sqlSession, mapperInterface, methodCache);
            return newInstance(mapperProxy);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
