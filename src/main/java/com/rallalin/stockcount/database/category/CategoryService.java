/*
 * Declares category storage operations: insert, update, delete, list all, and fetch one category
 * by id or by name.
 */
package com.rallalin.stockcount.database.category;

import com.rallalin.stockcount.model.Category;

import java.util.List;

public interface CategoryService {

    void insertCategory(Category category);

    void updateCategory(Category category);

    void deleteCategory(Category category);

    List<Category> getCategory();

    Category getCategory(int id);

    Category getCategory(String name);
}
