/*
 * MySQL dialect. It puts backticks around column names, uses REGEXP for regex matching and pages
 * with LIMIT offset, size. Ids under SEQUENCE are not written into the insert but read back
 * afterwards with LAST_INSERT_ID().
 */
package com.nordarel.mybatis.commons.dialect;

import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import org.springframework.data.domain.Pageable;

/**
 * MySQL, and MariaDB. Ids under SEQUENCE come from AUTO_INCREMENT.
 */
public class MySqlDialect extends Dialect {

    public MySqlDialect(MybatisCommonsConfiguration configuration) {
        super(configuration);
    }

    @Override
    public String formatColumnName(String columnName) {
        return "`" + columnName + "`";
    }

    @Override
    public String buildRegexSql(String column, String value) {
        return column + " REGEXP " + value;
    }

    @Override
    public boolean needSequenceIdColumnSql() {
        return false;
    }

    @Override
    public String getSequenceIdColumnValue(String generator) {
        return null;
    }

    @Override
    public String getSequenceIdSql(String generator, String idColumn) {
        return "SELECT LAST_INSERT_ID()";
    }

    @Override
    public String buildPageSql(String sql) {
        // The two placeholders take offset then size, in the order getPageParameters returns them:
        // page index 2 of size 10 gives LIMIT 20, 10.
        return sql + " LIMIT ?, ?";
    }

    @Override
    public Long[] getPageParameters(Pageable pageable) {
        return new Long[] { pageable.getOffset(), (long) pageable.getPageSize() };
    }
}
