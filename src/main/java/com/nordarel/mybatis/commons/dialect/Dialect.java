package com.nordarel.mybatis.commons.dialect;

import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import org.springframework.data.domain.Pageable;

/**
 * The SQL that differs between databases.
 */
public abstract class Dialect {

    protected final MybatisCommonsConfiguration configuration;

    protected Dialect(MybatisCommonsConfiguration configuration) {
        this.configuration = configuration;
    }

    public abstract String formatColumnName(String columnName);

    public String upperFunction(String expression) {
        return "UPPER(" + expression + ")";
    }

    /**
     * @param column formatted column name
     * @param value  the value expression, for example #{criterionObject0.value}
     */
    public abstract String buildRegexSql(String column, String value);

    /**
     * Whether the insert under a SEQUENCE strategy writes the id column with
     * {@link #getSequenceIdColumnValue(String)}.
     */
    public abstract boolean needSequenceIdColumnSql();

    public abstract String getSequenceIdColumnValue(String generator);

    /**
     * The select that reads back the id of the row just inserted.
     */
    public abstract String getSequenceIdSql(String generator, String idColumn);

    /**
     * 分页SQL：sql加上分页子句，子句中的?依次绑定{@link #getPageParameters(Pageable)}的值
     */
    public abstract String buildPageSql(String sql);

    public abstract Long[] getPageParameters(Pageable pageable);
}
