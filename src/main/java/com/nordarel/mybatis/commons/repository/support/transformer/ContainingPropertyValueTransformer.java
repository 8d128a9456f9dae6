/*
 * Wraps an example property value in percent wildcards on both sides.
 */
package com.nordarel.mybatis.commons.repository.support.transformer;

import java.util.Optional;

import org.springframework.data.domain.ExampleMatcher;

public class ContainingPropertyValueTransformer implements ExampleMatcher.PropertyValueTransformer  {

    //%value% 
    @Override
    public Optional<Object> apply(Optional<Object> source) {
        // Needs a present source, as get throws when empty; a value of 42 yields the string %42%.
        return Optional.of("%"+source.get()+"%");
    }
}
