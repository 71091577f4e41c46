package com.rallalin.stockcount.database.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.stockcount.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite access for the category table. Update and delete act by id; the single lookups return
 * null when no row matches.
 */
public class CategoryServiceImpl implements CategoryService {

    public SQLiteDatabase db;

    public CategoryServiceImpl(SQLiteDatabase sqLiteDatabase){
        this.db = sqLiteDatabase;
    }

    @Override
    public void insertCategory(Category category) {
        long id = db.insert("category", null, getValue(category));
        category.setId((int) id);
    }

    @Override
    public void updateCategory(Category category) {
        int numRows = db.update("category", getValue(category), "id=?", new String[] { String.valueOf(category.getId()) });
        Log.v(getClass().getName(), "num of row affected: " + numRows);
    }

    @Override
    public void deleteCategory(Category category) {
        db.delete("category", "id=?", new String[] { String.valueOf(category.getId()) });
    }

    @Override
    public List<Category> getCategory() {
        return getCategoryList("SELECT id, name FROM category", null);
    }

    @Override
    public Category getCategory(int id) {
        List<Category> categories = getCategoryList("SELECT id, name FROM category where id = ?", new String[] { String.valueOf(id) });
        return categories.isEmpty() ? null : categories.get(0);
    }

    @Override
    public Category getCategory(String name) {
        List<Category> categories = getCategoryList("SELECT id, name FROM category where name = ?", new String[] { String.valueOf(name) });
        return categories.isEmpty() ? null : categories.get(0);
    }

    private ContentValues getValue(Category category) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", category.getName());
        return contentValues;
    }

    private List<Category> getCategoryList(String sql, String[] args) {
        List<Category> categories = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setId(cursor.getInt(cursor.getColumnIndex("id")));
                category.setName(cursor.getString(cursor.getColumnIndex("name")));
                categories.add(category);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }
}
