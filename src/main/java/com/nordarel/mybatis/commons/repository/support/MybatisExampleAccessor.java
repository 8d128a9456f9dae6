/*
 * Converts a Spring Data Example into a Criteria. It walks each mapped column of the probe type,
 * reads the probe's value at that column's property path and applies the matcher's transformer for
 * the path. The result becomes an IS NULL, equality, LIKE or regex criterion. Criteria are joined
 * with AND when the matcher matches all, and with OR otherwise.
 */
package com.nordarel.mybatis.commons.repository.support;

import com.nordarel.mybatis.commons.orm.mapping.MybatisColumn;
import com.nordarel.mybatis.commons.repository.query.domain.Criteria;
import com.nordarel.mybatis.commons.repository.query.domain.CriteriaBuilder;
import com.nordarel.mybatis.commons.repository.query.domain.Criterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.CompareCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.EqCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.NullableCriterion;
import com.nordarel.mybatis.commons.repository.query.domain.criterions.RegexCriterion;
import com.nordarel.mybatis.commons.repository.support.transformer.ContainingPropertyValueTransformer;
import com.nordarel.mybatis.commons.repository.support.transformer.EndingPropertyValueTransformer;
import com.nordarel.mybatis.commons.repository.support.transformer.StartingPropertyValueTransformer;
import com.nordarel.mybatis.commons.utils.MybatisUtils;

import java.util.Collection;
import java.util.Optional;

import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.support.ExampleMatcherAccessor;

/**
 * Turns an {@link Example} into a {@link Criteria}: one criterion per column of the probe.
 */
public class MybatisExampleAccessor<T> {

    private final Example<? extends T> example;
    private final Collection<String> properties;
    private final TypeHandlerRegistry registry;

    /**
     * @param properties the property paths to match; null means all
     */
    public MybatisExampleAccessor(Example<? extends T> example, Collection<String> properties, TypeHandlerRegistry registry) {
        this.example = example;
        this.properties = properties;
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public Criteria<T> toCriteria() throws IllegalAccessException {
        Class<T> type = (Class<T>) example.getProbeType();
        ExampleMatcher matcher = example.getMatcher();
        ExampleMatcherAccessor accessor = new ExampleMatcherAccessor(matcher);
        CriteriaBuilder<T> builder = new CriteriaBuilder<>(type);
        for (MybatisColumn column : MybatisColumn.getMybatisColumns(registry, type)) {
            String path = column.getPropertyPath();
            // A column is skipped when a properties list is given without its path, or when the
            // matcher ignores that path.
            if ((properties != null && !properties.contains(path)) || accessor.isIgnoredPath(path)) {
                continue;
            }
            Object value = MybatisUtils.getFieldValue(type, example.getProbe(), path);
            // The transformer runs before the null check, so it can turn a null probe value into
            // one to match, or a value into null.
            value = accessor.getValueTransformerForPath(path).apply(Optional.ofNullable(value)).orElse(null);
            Criterion criterion;
            if (value == null) {
                // IGNORE is ExampleMatcher's default, so unset probe fields add no condition; with
                // INCLUDE each becomes an IS NULL criterion.
                if (accessor.getNullHandler() == ExampleMatcher.NullHandler.IGNORE) {
                    continue;
                }
                criterion = new NullableCriterion(type, path, true);
            } else if (value instanceof String) {
                criterion = toStringCriterion(type, path, value, accessor);
            } else {
                // Values that are not strings are always compared for equality, so the matcher's
                // string and ignore-case settings do not reach them.
                criterion = new EqCriterion(type, path, value);
            }
            // Each criterion is added with the same operator, so a matchingAny matcher gives name
            // = x OR age = y where matching gives AND.
            if (matcher.isAllMatching()) {
                builder.and(criterion);
            } else {
                builder.or(criterion);
            }
        }
        return builder.build();
    }

    /**
     * Picks the SQL form from the path's string matcher. STARTING, ENDING and CONTAINING go
     * through a transformer that builds the LIKE pattern from the value. REGEX goes to
     * RegexCriterion, and any other matcher compares for equality; ignore case applies to equality
     * and LIKE.
     */
    private Criterion toStringCriterion(Class<T> type, String path, Object value, ExampleMatcherAccessor accessor) {
        boolean ignoreCase = accessor.isIgnoreCaseForPath(path);
        ExampleMatcher.PropertyValueTransformer like;
        switch (accessor.getStringMatcherForPath(path)) {
        case STARTING:
            like = new StartingPropertyValueTransformer();
            break;
        case ENDING:
            like = new EndingPropertyValueTransformer();
            break;
        case CONTAINING:
            like = new ContainingPropertyValueTransformer();
            break;
        case REGEX:
            // No ignore-case flag is passed here, so regex matching follows the pattern as
            // written.
            return new RegexCriterion(type, path, value);
        default:
            return new EqCriterion(type, path, value, ignoreCase);
        }
        // The transformer's output is the LIKE pattern; Optional.of is safe because null values
        // were handled before this method is called.
        return new CompareCriterion(type, path, like.apply(Optional.of(value)).get(), "LIKE", ignoreCase);
    }
}
