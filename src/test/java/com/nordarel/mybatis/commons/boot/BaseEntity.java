package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.orm.generation.GeneratedValue;

import org.springframework.data.annotation.Id;

/**
 * The id in a superclass; the id comes from AUTO_INCREMENT.
 */
public abstract class BaseEntity {

    @Id
    @GeneratedValue
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
