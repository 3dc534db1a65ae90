/*
 * JPA entity with a database-generated Long id and a name that may not be blank; JPA builds
 * instances through the protected no-argument constructor.
 */
package com.github.galsatec.models;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;

@Entity
public class Item {

    @Id
    @GeneratedValue
    private Long id;

    @NotBlank
    private String name;

    protected Item() {
    }

    public Item(String name) {
	this.name = name;
    }

    public Long getId() {
	return id;
    }
}
