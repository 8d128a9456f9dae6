/*
 * Example entity stored in table example_book. Its Long id is filled by the database under the
 * default SEQUENCE strategy of @GeneratedValue. The no-argument constructor lets the repository
 * build instances from rows, and the three-argument one creates unsaved books whose id stays null
 * until they are saved.
 */
package com.nordarel.mybatis.example;

import com.nordarel.mybatis.commons.annotations.Table;
import com.nordarel.mybatis.commons.orm.generation.GeneratedValue;

import org.springframework.data.annotation.Id;

@Table("example_book")
public class Book {

    @Id
    @GeneratedValue
    private Long id;
    private String title;
    private String author;
    private Integer yearPublished;

    public Book() {
    }

    public Book(String title, String author, Integer yearPublished) {
        this.title = title;
        this.author = author;
        this.yearPublished = yearPublished;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Book " + id + ": " + title + " (" + author + ", " + yearPublished + ")";
    }
}
