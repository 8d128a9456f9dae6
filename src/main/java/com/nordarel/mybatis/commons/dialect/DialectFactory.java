package com.nordarel.mybatis.commons.dialect;

import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds a dialect by its name, in any case.
 */
public class DialectFactory {

    private static final Map<String, Class<? extends Dialect>> DIALECTS = Map.of(
            "mysql", MySqlDialect.class,
            "oracle", OracleDialect.class);

    /**
     * A blank name gives null, so the dialect is detected from the data source.
     */
    public static Dialect getDialect(MybatisCommonsConfiguration configuration, String name) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Class<? extends Dialect> type = DIALECTS.get(name.trim().toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("Unknown dialect: " + name);
        }
        return type.getConstructor(MybatisCommonsConfiguration.class).newInstance(configuration);
    }
}
