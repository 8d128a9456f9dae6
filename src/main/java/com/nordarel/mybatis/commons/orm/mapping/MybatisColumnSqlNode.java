/*
 * A MyBatis SqlNode that writes an assignment list such as name=#{name}, city=#{home.city} for the
 * given columns. At apply time, each column's property path is tested against the statement's
 * bindings. Only columns that are not read-only and whose value is non-null are emitted, joined by
 * the separator, with names passed through the GenerationManager's formatColumnName.
 */
package com.nordarel.mybatis.commons.orm.mapping;

import com.nordarel.mybatis.commons.orm.generation.GenerationManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.scripting.xmltags.DynamicContext;
import org.apache.ibatis.scripting.xmltags.ExpressionEvaluator;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;

public class MybatisColumnSqlNode implements SqlNode {
    private final ExpressionEvaluator evaluator;
    private GenerationManager generationManager;
    private List<MybatisColumn> columns;
    private String separator;

    public MybatisColumnSqlNode(GenerationManager generationManager, List<MybatisColumn> columns, String separator) {
        this.generationManager = generationManager;
        this.columns = columns;
        this.separator = separator;
        this.evaluator = new ExpressionEvaluator();
    }

    @Override
    public boolean apply(DynamicContext context) {
        // first keeps the separator out before the first emitted column, not the first listed one,
        // so skipped null or read-only columns leave no stray separator.
        boolean first = true;
        String test = null;
        for(MybatisColumn column : this.columns) {
            if(column.isReadonly()) {
                continue;
            }
            // Example: path home.city gives the test "home.city != null", which the evaluator
            // checks against the current bindings.
            test = StringUtils.join(column.getPropertyPath(), " != null");
            if (evaluator.evaluateBoolean(test, context.getBindings())) {
                TextSqlNode textSqlNode = new TextSqlNode(
                        StringUtils.join(
                                first ? "" : this.separator, 
                                generationManager.formatColumnName(column.getColumn()), 
                                "=#{", column.getPropertyPath(), "}"
                                )
                       );
                // Going through TextSqlNode substitutes any ${} in the text against the context;
                // the #{} placeholder is left for MyBatis to bind as a parameter.
                textSqlNode.apply(context);
                first = false;
            }
        }
        
        return false;
    }
    
}
