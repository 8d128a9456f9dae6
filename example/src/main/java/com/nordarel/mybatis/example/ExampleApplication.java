/*
 * Starts a Spring Boot application with the MyBatis repositories enabled. Once the context is up,
 * a runner empties the book table, saves three books and prints lookups by id, by author and by
 * page.
 */
package com.nordarel.mybatis.example;

import com.nordarel.mybatis.commons.repository.config.EnableMybatisCommonsRepositories;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@SpringBootApplication
@EnableMybatisCommonsRepositories
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner run(BookRepository books) {
        return args -> {
            // Emptying the table first keeps each run's counts at the three books saved next.
            books.deleteAll();
            books.saveAll(List.of(new Book("Hunger", "Knut Hamsun", 1890), new Book("Pan", "Knut Hamsun", 1894),
                    new Book("Kristin Lavransdatter", "Sigrid Undset", 1920)));
            // Sorting by id makes the chosen book the same on every run; its generated id, now set
            // by the save, is then read back through findById.
            Book first = books.findAll(Sort.by("id")).iterator().next();
            System.out.println("found by id:    " + books.findById(first.getId()).orElseThrow());
            System.out.println("by author:      " + books.findByAuthor("Knut Hamsun"));
            // First page of size two ordered by title: with three books saved, this reports 2
            // pages and 3 books, and the page holds two of them.
            var page = books.findAll(PageRequest.of(0, 2, Sort.by("title")));
            System.out.println("page 1 of " + page.getTotalPages() + ": " + page.getContent() + ", " + page.getTotalElements() + " books");
        };
    }
}
