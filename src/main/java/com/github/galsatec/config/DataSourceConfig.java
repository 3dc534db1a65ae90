/*
 * Sets up the primary database stack: a Hikari connection pool, a JPA entity manager factory over
 * that pool, a shared entity manager and a JPA transaction manager. All four beans are marked
 * primary, so injection points without a qualifier receive them. Repositories in the configured
 * package find the factory and transaction manager by bean name, so renaming either bean means
 * updating the repository annotation too. Hibernate settings are read from properties into fields
 * and merged in additionalJpaProperties when the factory is built.
 */
package com.github.galsatec.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(entityManagerFactoryRef = "primaryEntityManagerFactory", transactionManagerRef = "primaryTransactionManager", basePackages = {"${spring.base.package.repositories}"})
public class DataSourceConfig {

    @Value("${spring.primary.datasource.jpa.hbm2ddl.auto}")
    private String hbm2ddl;
    
    @Value("${spring.primary.datasource.jpa.hibernate.dialect}")
    private String hibernateDialect;

    @Value("${spring.base.package.models}")
    private String models;

    @Value("${spring.primary.datasource.jpa.show-sql}")
    private String showSql;
    
    @Autowired
    private Validator validator;

    // Builds a fresh map for each call; the fixed batch size of 50 lets Hibernate group up to 50
    // statements into one JDBC batch, and the injected Validator is passed on so entity validation
    // uses the application's validator.
    private Map<String, Object> additionalJpaProperties() {
	    Map<String, Object> properties = new HashMap<>();
	    properties.put("hibernate.jdbc.batch_size", 50);
	    properties.put("hibernate.show_sql", showSql);
	    properties.put("hibernate.dialect", hibernateDialect);
	    properties.put("hibernate.hbm2ddl.auto",hbm2ddl);
	    properties.put("hibernate.id.new_generator_mappings", "false");
	    properties.put("javax.persistence.validation.factory", validator);
	    return properties;
    }

    // Properties under spring.primary.datasource are bound onto the new pool after it is
    // constructed; destroyMethod closes the pool when the context shuts down.
    @Primary
    @Bean(name = "primaryDataSource", destroyMethod = "close")
    @ConfigurationProperties(prefix = "spring.primary.datasource")
    public DataSource firstDataSource() {
	return new HikariDataSource();
    }

    // Returns a proxy that delegates to the entity manager bound to the current transaction, so
    // one singleton bean can be shared across threads.
    @Primary
    @Bean(name = "primaryEntityManager")
    public EntityManager getEntityManager(@Qualifier("primaryEntityManagerFactory") final EntityManagerFactory entityManagerFactory) {
	return SharedEntityManagerCreator.createSharedEntityManager(entityManagerFactory);
    }

    @Primary
    @Bean(name = "primaryEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean primaryEntityManagerFactory(final EntityManagerFactoryBuilder builder, @Qualifier("primaryDataSource") final DataSource dataSource) {
	// Entities are scanned from the configured models package and registered under the persistence
	// unit name "primary".
	return builder.dataSource(dataSource).packages(models).persistenceUnit("primary").properties(additionalJpaProperties()).build();
    }

    // Must wrap the same factory the repositories use, or repository calls would not join its
    // transactions.
    @Primary
    @Bean(name = "primaryTransactionManager")
    public PlatformTransactionManager primaryTransactionManager(@Qualifier("primaryEntityManagerFactory") final EntityManagerFactory entityManagerFactory) {
	return new JpaTransactionManager(entityManagerFactory);
    }
}
