/*
 * Spring Data entity information for a MyBatis entity. The constructor scans the entity's fields,
 * superclass fields included, and keeps the first one that MybatisUtils.getAnnotation finds marked
 * with @Id. getId and setId read and write that field by reflection. getGeneratedValue returns the
 * field's generation settings, and isComposite counts an id type without a registered type handler
 * as a composite key.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.generation.GeneratedValue;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.data.annotation.Id;
import org.springframework.data.repository.core.support.AbstractEntityInformation;
import org.springframework.util.ReflectionUtils;

/**
 * The entity's id: the field, superclasses included, with {@link Id} on it or on its getter.
 */
public class MybatisEntityInformation<T, ID> extends AbstractEntityInformation<T, ID> {

    private final Field idField;

    private final TypeHandlerRegistry typeHandlerRegistry;

    public MybatisEntityInformation(Class<T> domainClass, TypeHandlerRegistry typeHandlerRegistry) {
        super(domainClass);
        this.typeHandlerRegistry = typeHandlerRegistry;
        Field found = null;
        // FieldUtils.getAllFields lists the class's own fields before those of its superclasses,
        // so a marked field in the subclass is found before one inherited from above.
        for (Field field : FieldUtils.getAllFields(domainClass)) {
            if (MybatisUtils.getAnnotation(domainClass, field, Id.class) != null) {
                found = field;
                break;
            }
        }
        // idField is null when no field is marked, and every method below expects it to be set.
        this.idField = found;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ID getId(T entity) {
        ReflectionUtils.makeAccessible(idField);
        return (ID) ReflectionUtils.getField(idField, entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<ID> getIdType() {
        return (Class<ID>) idField.getType();
    }

    public void setId(Object entity, Object value) throws IllegalAccessException {
        FieldUtils.writeField(idField, entity, value, true);
    }

    /**
     * 复合主键：id的类型没有TypeHandler，其字段即主键的各列
     */
    public boolean isComposite() {
        // A Long id has a handler, so this gives false; an id class without a registered handler
        // gives true.
        return !typeHandlerRegistry.hasTypeHandler(idField.getType());
    }

    public GeneratedValue getGeneratedValue() {
        return idField.getAnnotation(GeneratedValue.class);
    }
}
