/*
 * Entity behind most tests, with each field exercising a mapping rule; its id is inherited from
 * BaseEntity.
 */
package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.annotations.Column;
import com.nordarel.mybatis.commons.annotations.Table;

import org.springframework.data.annotation.ReadOnlyProperty;
import org.springframework.data.annotation.Transient;

/**
 * Stored in t_user (and t_user_copy through ExpandRepository).
 */
@Table("t_user")
public class User extends BaseEntity {

    private String name;
    /**
     * Boxed types let a property be null, and the tests expect a save with a null property to
     * leave the stored column unchanged.
     */
    private Integer age;
    /**
     * Stored in column mail, while sorts and derived queries still use the property name email.
     */
    @Column("mail")
    private String email;
    private Boolean active;
    private String nickName;
    /**
     * Flattened into the city and street columns of t_user rather than kept in a table of its own.
     */
    private Address address;
    /**
     * The tests expect code to be written on insert and left unchanged by later saves.
     */
    @ReadOnlyProperty
    private String code;
    /**
     * Not written to the row, and null again after a read.
     */
    @Transient
    private String note;

    public User() {
    }

    public User(String name, Integer age, String email, Boolean active) {
        this.name = name;
        this.age = age;
        this.email = email;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getActive() {
        return active;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
