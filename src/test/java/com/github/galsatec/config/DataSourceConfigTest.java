/*
 * Checks the Spring Boot setup against a live database: that the data source is a Hikari pool,
 * that the entity manager factory uses the "primary" persistence unit, and that the Item table
 * exists. It also checks that the repository saves and finds rows, rolls back, rejects invalid
 * entities, and shares state with the qualified entity manager. No test clears the table, so each
 * one uses fresh UUID names or compares counts taken before and after.
 */
package com.github.galsatec.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.galsatec.models.Item;
import com.github.galsatec.repositories.ItemRepository;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.sql.DataSource;
import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.support.TransactionTemplate;

// Runs against the MariaDB that .ci/run starts; the table lasts between runs, so no test expects it empty.
@SpringBootTest(classes = MysqlJpaStarterApplication.class)
class DataSourceConfigTest {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private LocalContainerEntityManagerFactoryBean entityManagerFactory;

    @Autowired
    private ItemRepository repository;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    @Qualifier("primaryEntityManager")
    private EntityManager entityManager;

    @Test
    void bootsOnHikariPoolAndCreatesEntityTable() throws Exception {
	assertThat(dataSource).isInstanceOf(HikariDataSource.class);
	assertThat(entityManagerFactory.getPersistenceUnitName()).isEqualTo("primary");
	try (Connection connection = dataSource.getConnection()) {
	    // next() is true only when the metadata query finds a table matching "Item" in the
	    // connection's catalog.
	    assertThat(connection.getMetaData().getTables(connection.getCatalog(), null, "Item", null).next()).isTrue();
	}
    }

    @Test
    void repositorySavesAndFindsAndRollsBackOnPrimaryTransactionManager() {
	String name = UUID.randomUUID().toString();
	// Both items have the same name, so findByName must return exactly these two ids and not
	// collapse duplicates.
	List<Item> saved = repository.saveAll(List.of(new Item(name), new Item(name)));
	assertThat(repository.findByName(name)).extracting(Item::getId)
		.containsExactlyInAnyOrder(saved.get(0).getId(), saved.get(1).getId());

	String rolledBack = UUID.randomUUID().toString();
	transactionTemplate.executeWithoutResult(status -> {
	    repository.save(new Item(rolledBack));
	    // Marking the status rollback-only makes the template roll back instead of commit, so this
	    // save never reaches the table.
	    status.setRollbackOnly();
	});
	assertThat(repository.findByName(rolledBack)).isEmpty();
    }

    @Test
    void persistingInvalidEntityFailsAndStoresNothing() {
	long before = repository.count();
	// A single space is blank, so the @NotBlank check rejects the save before anything is stored.
	assertThatThrownBy(() -> repository.save(new Item(" "))).isInstanceOf(ConstraintViolationException.class);
	// An unchanged count shows the failed save left no row behind.
	assertThat(repository.count()).isEqualTo(before);
    }

    @Test
    void primaryEntityManagerReadsRepositoryRows() {
	Item saved = repository.save(new Item(UUID.randomUUID().toString()));
	// The repository save has already committed, so an entity manager outside any transaction
	// still finds the row by id.
	assertThat(entityManager.find(Item.class, saved.getId())).isNotNull();
	// Inside a transaction it shares the repository's persistence context.
	transactionTemplate.executeWithoutResult(status -> {
	    Item inTransaction = repository.save(new Item(UUID.randomUUID().toString()));
	    assertThat(entityManager.find(Item.class, inTransaction.getId())).isSameAs(inTransaction);
	});
    }
}
