/*
 * Replaces the stock MyBatis mapper registry so that each mapper interface is bound through
 * MybatisCommonsMapperProxyFactory. addMapper puts the factory into the base class's knownMappers
 * map, read by reflection, and then runs the annotation parser on the interface. If parsing does
 * not finish, the entry is removed again.
 */
package com.nordarel.mybatis.commons.repository.config;

import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.binding.MapperProxyFactory;
import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.binding.MybatisCommonsMapperProxyFactory;
import org.apache.ibatis.builder.annotation.MapperAnnotationBuilder;

/**
 * MybatisCommonsMapperRegistry
 *
 */
public class MybatisCommonsMapperRegistry extends MapperRegistry {
    
    public MybatisCommonsMapperRegistry(MybatisCommonsConfiguration config) {
        super(config);
    }

    /**
     * 注册Mapper接口时使用{@link MybatisCommonsMapperProxyFactory}
     */
    @Override
    public <T> void addMapper(Class<T> type) {
        // Non-interface types are ignored without error.
        if (type.isInterface()) {
            if (hasMapper(type)) {
                // TODO 如果之前注入过，导致加载不成功的，该如何处理呢?
                throw new BindingException("Type " + type + " is already known to the MapperRegistry.");
            }
            // Stays false until parse returns, so the finally block undoes the registration when
            // parsing throws.
            boolean loadCompleted = false;
            
            Map<Class<?>, MapperProxyFactory<?>> knownMappers = null;
            MybatisCommonsConfiguration config = null;
            try {
                @SuppressWarnings("unchecked")
                Map<Class<?>, MapperProxyFactory<?>> registered = (Map<Class<?>, MapperProxyFactory<?>>) FieldUtils.readField(this, "knownMappers", true);
                knownMappers = registered;
                // The cast holds because the constructor accepts only a
                // MybatisCommonsConfiguration.
                config = (MybatisCommonsConfiguration) FieldUtils.readField(this, "config", true);
                
                knownMappers.put(type, new MybatisCommonsMapperProxyFactory<T>(type));

                // It's important that the type is added before the parser is run
                // otherwise the binding may automatically be attempted by the
                // mapper parser. If the type is already known, it won't try.
                MapperAnnotationBuilder parser = new MapperAnnotationBuilder(config, type);
                parser.parse();
                loadCompleted = true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } finally {
              if (!loadCompleted) {
                knownMappers.remove(type);
              }
            }
        }
    }
    

}
