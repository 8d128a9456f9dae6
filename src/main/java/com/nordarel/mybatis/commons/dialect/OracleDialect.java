/*
 * Oracle dialect. It leaves column names unquoted and matches regexes with REGEXP_LIKE. Under
 * SEQUENCE, the generator's NEXTVAL is written into the insert and CURRVAL is read back
 * afterwards. Paging nests the query under two ROWNUM filters.
 */
package com.nordarel.mybatis.commons.dialect;

import com.nordarel.mybatis.commons.repository.config.MybatisCommonsConfiguration;

import org.springframework.data.domain.Pageable;

/**
 * Oracle. Ids under SEQUENCE come from the sequence named by the generator.
 */
public class OracleDialect extends Dialect {

    public OracleDialect(MybatisCommonsConfiguration configuration) {
        super(configuration);
    }

    @Override
    public String formatColumnName(String columnName) {
        return columnName;
    }

    @Override
    public String buildRegexSql(String column, String value) {
        return "REGEXP_LIKE(" + column + ", " + value + ")";
    }

    @Override
    public boolean needSequenceIdColumnSql() {
        return true;
    }

    @Override
    public String getSequenceIdColumnValue(String generator) {
        return generator + ".NEXTVAL";
    }

    @Override
    public String getSequenceIdSql(String generator, String idColumn) {
        // CURRVAL returns the value NEXTVAL produced in the same session, so this select only
        // works after the insert has run.
        return "SELECT " + generator + ".CURRVAL FROM DUAL";
    }

    @Override
    public String buildPageSql(String sql) {
        // The inner ROWNUM <= ? takes offset plus size and the outer rownum_ > ? takes the offset:
        // page index 2 of size 10 binds 30 and 20 and keeps rows 21 to 30.
        return "SELECT * FROM (SELECT page_.*, ROWNUM rownum_ FROM (" + sql + ") page_ WHERE ROWNUM <= ?) WHERE rownum_ > ?";
    }

    @Override
    public Long[] getPageParameters(Pageable pageable) {
        return new Long[] { pageable.getOffset() + pageable.getPageSize(), pageable.getOffset() };
    }
}
