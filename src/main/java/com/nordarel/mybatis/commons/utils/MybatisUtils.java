/*
 * Static reflection and SQL helpers that hold no state. buildSortSql turns a Spring Data Sort into
 * an ORDER BY clause. It names each column from the domain field's mapping, or else converts the
 * camel-case property with toSqlColumnName. getField and getFieldValue follow dotted property
 * paths through declared field types. The remaining helpers make a dashless UUID, find an
 * annotation on a field or its getter, and pick a Pageable out of method arguments.
 */
package com.nordarel.mybatis.commons.utils;

import com.nordarel.mybatis.commons.dialect.Dialect;
import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class MybatisUtils {
    
    /**
     * Inserted before each upper-case letter by toSqlColumnName.
     */
    public static final char SQL_COLUMN_DELIMITER = '_';
    
    /**
     * @param domainClass the rows' type, whose {@link com.nordarel.mybatis.commons.annotations.Column}
     *            names a property's column; null when it has none
     */
    public static String buildSortSql(Sort sort, Dialect dialect, Class<?> domainClass) {
        // A null sort, or one with no orders, yields an empty string.
        if (sort != null) {
            StringBuilder result = new StringBuilder();
            Iterator<Sort.Order> it = sort.iterator();
            if (it.hasNext()) {
                result.append(" ORDER BY ");
                Sort.Order order = null;
                while (it.hasNext()) {
                    order = it.next();
                    // a Sort names properties: nickName sorts by the column nick_name, and a field
                    // with @Column("mail") by mail
                    Field field = domainClass != null ? FieldUtils.getField(domainClass, order.getProperty(), true) : null;
                    // Without a domain class, or when no field has the property's name, the name
                    // is converted directly.
                    String column = field != null ? MybatisColumn.getColumnName(domainClass, field) : toSqlColumnName(order.getProperty());
                    // Each order adds its column and direction, and the column goes through the
                    // dialect when one is given; orders nickName ascending and age descending give
                    // ORDER BY nick_name ASC,age DESC.
                    result.append(String.format("%s %s", dialect!=null?dialect.formatColumnName(column):column, order.getDirection()));
                    if (it.hasNext()) {
                        result.append(",");
                    }
                }
            }
            return result.toString();
        }
        return "";
    }
    
    public static Field getField(Class<?> domainClass, String property) {
        // A dotted path walks field by field through each field's declared type, so address.city
        // finds city on the type of address; every segment must name an existing field.
        if (StringUtils.contains(property, ".")) {
            String[] properties = StringUtils.split(property, "\\.");
            Field field = null;
            Class<?> type = domainClass;
            for (String prop : properties) {
                field = FieldUtils.getField(type, prop, true);
                type = field.getType();
            }
            return field;
        }
        return FieldUtils.getField(domainClass, property, true);
    }
    
    public static Object getFieldValue(Class<?> domainClass, Object target, String property) throws IllegalAccessException {
        if (StringUtils.contains(property, ".")) {
            String[] properties = StringUtils.split(property, "\\.");
            Field field = null;
            Object value = target;
            Class<?> type = domainClass;
            
            for (String prop : properties) {
                // A null along the path ends the walk, and null is returned.
                if (value == null) {
                    break;
                }
                field = FieldUtils.getField(type, prop, true);
                type = field.getType();
                value = FieldUtils.readField(field, value, true);
            }
            return value;
        }
        // A plain name is looked up on the target's runtime class, not on domainClass.
        return FieldUtils.readField(target, property, true);
    }
    
    public static String getUUID() {
        // Yields 32 hex characters.
        return StringUtils.remove(UUID.randomUUID().toString(), "-");
    }
    
    public static <T extends Annotation> T getAnnotation(Class<?> domainClass, Field field, Class<T> annoType) {
        T result = field.getAnnotation(annoType);
        if (result == null) {
             //try get annotation from method
             Method method = MethodUtils.getMatchingMethod(domainClass, capitalize(field.getName(), "get"));
             if (method != null) {
                 result = method.getAnnotation(annoType);
             }
        }
        return result;
    }
    
    public static String capitalize(String s, String prefix) {
        return prefix + StringUtils.capitalize(s);
    }
    
    public static Pageable getPageable(Object[] parameters) {
        // The first Pageable in argument order wins; the result is null when there is none.
        for (Object parameter : parameters) {
            if (parameter instanceof Pageable) {
                return (Pageable) parameter;
            }
        }
        return null;
    }
    
    public static String toSqlColumnName(String name) {
        char[] array = name.toCharArray();
        StringBuilder builder = new StringBuilder(array.length);
        for (char ch : array) {
            // Only ASCII upper-case letters are split: nickName gives nick_name, and a leading
            // capital, as in Name, gives _name.
            if (CharUtils.isAsciiAlphaUpper(ch)) {
                builder
                    .append(SQL_COLUMN_DELIMITER)
                    .append(Character.toLowerCase(ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }
}
