/*
 * Adds a convert step to Spring Data's fetchable fluent query, taking a function from E to S.
 */
package com.nordarel.mybatis.commons.repository.support.transformer;

import java.util.function.Function;

import org.springframework.data.repository.query.FluentQuery;

public interface DefaultFetchableFluentQuery<E, S> extends FluentQuery.FetchableFluentQuery<S>{
    
    FluentQuery.FetchableFluentQuery<S> convert(Function<E,S> converter);
}
