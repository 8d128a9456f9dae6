/*
 * Entity for t_tag with a Long id that nothing in the class sets; CrudTest expects a saved Tag to
 * keep a null id while its row is still inserted.
 */
package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.annotations.Table;

import org.springframework.data.annotation.Id;

/**
 * No GeneratedValue: the MANUAL strategy.
 */
@Table("t_tag")
public class Tag {

    @Id
    private Long id;
    private String label;

    public Tag() {
    }

    public Tag(String label) {
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
