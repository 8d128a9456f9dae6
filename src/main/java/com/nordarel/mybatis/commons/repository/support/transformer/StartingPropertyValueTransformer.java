/*
 * Appends a percent wildcard to an example property value, for prefix matching.
 */
package com.nordarel.mybatis.commons.repository.support.transformer;

import java.util.Optional;

import org.springframework.data.domain.ExampleMatcher;

public class StartingPropertyValueTransformer implements ExampleMatcher.PropertyValueTransformer  {

    //value%
    @Override
    public Optional<Object> apply(Optional<Object> source) {
        // Needs a present source, as get throws when empty; abc yields the string abc%.
        return Optional.of(source.get()+"%");
    }
}
