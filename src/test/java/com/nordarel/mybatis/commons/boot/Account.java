/*
 * Test entity in t_account whose String id is generated under the UUID strategy. Its column
 * mapping sits on the getter instead of the field, so owner is stored in owner_name rather than
 * under the default name.
 */
package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.annotations.Column;
import com.nordarel.mybatis.commons.annotations.Table;
import com.nordarel.mybatis.commons.orm.generation.GeneratedValue;
import com.nordarel.mybatis.commons.orm.generation.GenerationType;

import org.springframework.data.annotation.Id;

@Table("t_account")
public class Account {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private String id;
    private String owner;

    public Account() {
    }

    public Account(String owner) {
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    @Column("owner_name")
    public String getOwner() {
        return owner;
    }
}
