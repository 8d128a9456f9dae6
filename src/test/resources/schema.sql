DROP TABLE IF EXISTS t_user;
CREATE TABLE t_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) COLLATE utf8mb4_bin, age INT, mail VARCHAR(64), active BOOLEAN,
    nick_name VARCHAR(64), city VARCHAR(64), street VARCHAR(64), code VARCHAR(16), note VARCHAR(64));
DROP TABLE IF EXISTS t_user_copy;
CREATE TABLE t_user_copy LIKE t_user;
DROP TABLE IF EXISTS t_account;
CREATE TABLE t_account (id CHAR(32) PRIMARY KEY, owner_name VARCHAR(64));
DROP TABLE IF EXISTS t_tag;
CREATE TABLE t_tag (id BIGINT AUTO_INCREMENT PRIMARY KEY, label VARCHAR(64));
DROP TABLE IF EXISTS t_membership;
CREATE TABLE t_membership (group_id BIGINT, user_id BIGINT, role VARCHAR(16), PRIMARY KEY (group_id, user_id));
