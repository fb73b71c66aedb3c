/*
 * JPA entity for a user, read-only from Java. It has a generated id, a required unique login and
 * an email. The named query User.findByLogin binds the login as positional parameter 1, which is
 * what DataManager.execNamed sets before returning the first result or null. Because the login is
 * unique, it matches at most one row.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A user of the platform (owner of feeds and contexts).
 */
@Entity
@Table(name = "users")
@NamedQuery(name = "User.findByLogin", query = "SELECT u FROM User u WHERE u.login = ?1")
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Integer userId;

    @Column(name = "login", nullable = false, unique = true)
    private String login;

    @Column(name = "email")
    private String email;

    public Integer getUserId() {
        return userId;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }
}
