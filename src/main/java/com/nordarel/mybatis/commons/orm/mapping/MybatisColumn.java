/*
 * Flattens an entity class into a list of column descriptors, each pairing a field name, a SQL
 * column name and a dotted property path. The walk covers every non-static, non-@Transient field
 * of the class and its superclasses. A field whose type has a MyBatis type handler becomes one
 * column. Any other field is descended into, with its name appended to the path, so nested objects
 * yield paths such as home.city. The @Id and @ReadOnlyProperty flags travel on each descriptor,
 * and getColumns runs the same walk for one named property only.
 */
package com.nordarel.mybatis.commons.orm.mapping;

import com.nordarel.mybatis.commons.annotations.Column;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.ReadOnlyProperty;
import org.springframework.data.annotation.Transient;

/**
 * {@link MybatisColumn}表示数据库表中的一列
 * {@link MybatisColumn#property}表示实体对象中映射此列属性的名称
 * {@link MybatisColumn#column}表示数据表中此列的名称
 *
 */
public class MybatisColumn {
    
    /**
     * property 
     */
    private String property;
    
    /**
     * column
     */
    private String column;
    
    /**
     * property mapped 
     */
    private String propertyPath;
    
    /**
     * readonly
     */
    private boolean readonly;
    
    /**
     * primary id
     */
    private boolean primary;
    
    
    /**
     * Uses the property name as the path, so the column is top level and is neither primary nor
     * read-only.
     */
    public MybatisColumn(String property, String column) {
        this(property, column, property, false, false);
    }

    /**
     * propertyPath is the dotted expression used in #{...} placeholders and null tests; it equals
     * property only for top-level fields.
     */
    public MybatisColumn(String property, String column, String propertyPath, boolean primary, boolean readonly) {
        super();
        this.property = property;
        this.column = column;
        this.propertyPath = propertyPath;
        this.primary = primary;
        this.readonly = readonly;
    }

    public String getProperty() {
        return property;
    }

    public String getPropertyPath() {
        return propertyPath;
    }
    
    public String getColumn() {
        return column;
    }
    
    public boolean isPrimary() {
        return primary;
    }

    /**
     * 只读的字段，insert与update时忽略此字段
     * @return
     */
    public boolean isReadonly() {
        return readonly;
    }

    /**
     * 获取一个实体对象的所有属性的字段列表
     *
     * @Param typeHandlerRegistry
     * @Param domainClass 不能为null
     * @return
     */
    public static List<MybatisColumn> getMybatisColumns(TypeHandlerRegistry typeHandlerRegistry, Class<?> domainClass) {
        // With an empty path, top-level fields get their bare names as paths.
        return getMybatisColumns(typeHandlerRegistry, domainClass, "");
    }
    
    /**
     * 获取一个实体对象的所有属性的字段列表
     * 
     *
     * @Param typeHandlerRegistry
     * @Param domainClass 不能为null
     * @return
     */
    public static List<MybatisColumn> getMybatisColumns(TypeHandlerRegistry typeHandlerRegistry, Class<?> domainClass, String path) {
        // A fresh set starts each walk, so cycle detection sees only the types on the current
        // descent.
        return getMybatisColumns(typeHandlerRegistry, domainClass, path, new HashSet<>());
    }

    /**
     * types holds the types being flattened on this path: a field that leads back to one of them,
     * as in a bidirectional association, gets no columns, as the result map ends such cycles too.
     */
    private static List<MybatisColumn> getMybatisColumns(TypeHandlerRegistry typeHandlerRegistry, Class<?> domainClass, String path, Set<Class<?>> types) {
        List<MybatisColumn> columns = new ArrayList<MybatisColumn>();
        // For example, if User has a field dept of type Dept, and Dept has a field manager of type
        // User, then at manager User is already in the set, so manager contributes nothing.
        if(!types.add(domainClass)) {
            return columns;
        }
        // Path "home" gives prefix "home.", while a blank path gives an empty prefix, so top-level
        // paths carry no leading dot.
        String prefix = path + (StringUtils.isBlank(path) ? "" : ".");
        
        Field[] fields = FieldUtils.getAllFields(domainClass);
        for(Field field : fields) {
            // Static fields hold no per-entity state, so they never map to a column.
            if(Modifier.isStatic(field.getModifiers())) {
                continue;
            } 
            
            columns.addAll(getMybatisColumns(typeHandlerRegistry, domainClass, field, prefix, types));
        }
        // Removing the type on the way back up lets sibling fields reuse it: two fields that are
        // both of type Address each get their own columns, since only types on the current chain
        // are blocked.
        types.remove(domainClass);
        
        return columns;
    }
    
    /**
     * 获取一个实体对象元素的字段列表
     * 
     * @Param typeHandlerRegistry
     * @Param domainClass 不能为null
     * @return
     */
    private static List<MybatisColumn> getMybatisColumns(TypeHandlerRegistry typeHandlerRegistry, Class<?> domainClass, Field field, String prefix, Set<Class<?>> types) {
        List<MybatisColumn> columns = new ArrayList<MybatisColumn>();
        
        // Checked again here because getColumns enters this method directly, without the loop's
        // filter.
        if(Modifier.isStatic(field.getModifiers())) {
            return columns;
        }
        
        // 标注了Transient的字段不映射
        if(MybatisUtils.getAnnotation(domainClass, field, Transient.class) != null) {
            return columns;
        }

        // The @Id flag is read from the field itself; for a nested object it is pushed down to
        // every sub-column below.
        boolean isPrimary = MybatisUtils.getAnnotation(domainClass, field, Id.class) != null;
        String propertyPath = prefix + field.getName();

        // 如果TypeHandlerRegistry中有此类型，则表示此类型是数据库记录的一列。
        // 否则如果此类型为一个对象，则此对象中的元素所有表示1列，依此类推
        if(typeHandlerRegistry.hasTypeHandler(field.getType())) {
            // Read-only comes from @ReadOnlyProperty read straight off the field, while @Id,
            // @Transient and @Column are looked up through MybatisUtils.getAnnotation with
            // domainClass as well.
            columns.add(new MybatisColumn(field.getName(), getColumnName(domainClass, field), propertyPath, isPrimary, field.getAnnotation(ReadOnlyProperty.class) != null));
        } else {
            // The nested type is walked with propertyPath as its path. A field home of type
            // Address with a handled field city yields property city, path home.city, and a column
            // name taken from Address's city field.
            List<MybatisColumn> subColumns = getMybatisColumns(typeHandlerRegistry, field.getType(), propertyPath, types);
            // An @Id on an object field marks each of that object's columns as primary.
            if(isPrimary) {
                for(MybatisColumn subColumn : subColumns) {
                    subColumn.primary = true;
                }
            }
            columns.addAll(subColumns);
        }
        
        return columns;
    }

    public static String getColumnName(Class<?> domainClass, Field field) {
        Column column = MybatisUtils.getAnnotation(domainClass, field, Column.class);
        if(column != null && StringUtils.isNotBlank(column.value())) {
            return column.value();
        } else {
            return MybatisUtils.toSqlColumnName(field.getName());
        }
    }
    
    public static List<MybatisColumn> getColumns(TypeHandlerRegistry typeHandlerRegistry, Class<?> domainClass, String property) {
        return getColumns(typeHandlerRegistry, domainClass, property, "");
    }
    
    /**
     * 获取某个元素对象的字段列表
     * columns=user.myColumn
     * 
     * or
     * 
     * columns=user
     * columns=user.myColumn
     *
     * @Param typeHandlerRegistry
     * @Param domainClass 不能为null
     * @return
     */
    public static List<MybatisColumn> getColumns(TypeHandlerRegistry typeHandlerRegistry, Class<?> domainClass, String property, String path) {
        // The property is resolved to one field of domainClass by MybatisUtils.getField, and the
        // walk starts from that field rather than from the class's full field list.
        Field subField = MybatisUtils.getField(domainClass, property);
        String prefix = path + (StringUtils.isBlank(path) ? "" : ".");
        // domainClass is seeded into the cycle set, so a path from the property's type back to
        // domainClass yields no columns, as in the full walk.
        return getMybatisColumns(typeHandlerRegistry, domainClass, subField, prefix, new HashSet<>(Set.of(domainClass)));
    }
}
