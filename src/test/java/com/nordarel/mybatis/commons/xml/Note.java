/*
 * Test entity mapped to table t_note, holding text and an id marked as generated; the class has
 * getters only, so callers never set id.
 */
package com.nordarel.mybatis.commons.xml;

import com.nordarel.mybatis.commons.annotations.Table;
import com.nordarel.mybatis.commons.orm.generation.GeneratedValue;

import org.springframework.data.annotation.Id;

@Table("t_note")
public class Note {

    @GeneratedValue
    private Long id;
    private String text;

    public Note() {
    }

    public Note(String text) {
        this.text = text;
    }

    /**
     * The identifier marker sits on the getter while the generation marker sits on the field.
     */
    @Id
    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
