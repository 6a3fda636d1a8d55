package com.company.product;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the Ext.Direct router: {@code GET /c/api.js} and {@code POST /c/router}.
 */
@SpringBootApplication
public class Application {

    /**
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
        // Spring Boot scans this class's package and the packages below it, so the router's beans
        // must live under it.
        SpringApplication.run(Application.class, args);
    }
}
