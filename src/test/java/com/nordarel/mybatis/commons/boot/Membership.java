/*
 * Entity for t_membership whose id is a Key object. CrudTest inserts rows into group_id, user_id
 * and role and reads them back through the repository, with Key's two fields standing for the
 * first two columns.
 */
package com.nordarel.mybatis.commons.boot;

import com.nordarel.mybatis.commons.annotations.Table;

import java.io.Serializable;

import org.springframework.data.annotation.Id;

/**
 * A composite id: the key object's fields are the key columns.
 */
@Table("t_membership")
public class Membership {

    @Id
    private Key key;
    private String role;

    public Membership() {
    }

    public Membership(Key key, String role) {
        this.key = key;
        this.role = role;
    }

    public Key getKey() {
        return key;
    }

    public String getRole() {
        return role;
    }

    /**
     * A lookup matches a row only when both groupId and userId agree with it.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;
        private Long groupId;
        private Long userId;

        public Key() {
        }

        public Key(Long groupId, Long userId) {
            this.groupId = groupId;
            this.userId = userId;
        }

        public Long getGroupId() {
            return groupId;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
