/*
 * Book repository with paging and sorting, plus a query method whose name yields a lookup of books
 * by author.
 */
package com.nordarel.mybatis.example;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface BookRepository extends PagingAndSortingRepository<Book, Long> {

    List<Book> findByAuthor(String author);
}
