/*
 * Starts the Spring Boot application, which picks up this package's configuration classes through
 * component scanning.
 */
package com.github.galsatec.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MysqlJpaStarterApplication {
    public static void main(String[] args) {
        SpringApplication.run(MysqlJpaStarterApplication.class, args);
    }
}
