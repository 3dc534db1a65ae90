/*
 * Spring Data JPA repository for Item, whose findByName query is derived from its method name.
 */
package com.github.galsatec.repositories;

import com.github.galsatec.models.Item;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ItemRepository extends JpaRepository<Item, Long> {

    List<Item> findByName(String name);
}
