/*
 * Stores saved places in a local SQLite database and rebuilds them as Place objects. The helper
 * creates the single Lugares table on first use and recreates it on a version change. Each CRUD
 * method opens the database itself and closes it before returning, so callers only pass or receive
 * Place objects and row ids.
 */
package com.gallevan.storedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older
     * database.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "CityDriveUserDB";

    //Table Name
    private static final String TABLE_LUGARES = "Lugares";

    //Key Columns
    private static String KEY_ID = "id";
    private static String KEY_NOMBRE = "nombre";
    private static String KEY_LONGITUD = "longitude";
    private static String KEY_LATITUD = "latitude";
    private static String KEY_TIPO = "tipo";
    private static String KEY_DIRECCION = "direccion";

    private static final String[] COLUMNS_LUGARES = {KEY_ID, KEY_NOMBRE, KEY_LONGITUD, KEY_LATITUD, KEY_TIPO, KEY_DIRECCION};

    //Creating table querys
    private static final String CREATE_LUGARES_TABLE = "CREATE TABLE " + TABLE_LUGARES +
            "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NOMBRE + " TEXT,"
            + KEY_LONGITUD + " DOUBLE," + KEY_LATITUD + " DOUBLE," + KEY_TIPO + " TEXT,"
            + KEY_DIRECCION + " TEXT" + ")";

    public DatabaseHandler(Context context) {
        // A null cursor factory means query results come back as default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_LUGARES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         //VERY IMPORTANT, when upgrade the database is necessary to change the DATABASE_VERSION (ex. 1 to 2)
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_LUGARES);
        // onUpgrade drops the table and then builds it again, so any version change discards every
        // stored place.
        this.onCreate(db);
    }

    //CRUD methods

    //Add Place  --- INSERT
    public void addPlace(Place place){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id column is left out, so AUTOINCREMENT assigns the new row its key.
        values.put(KEY_NOMBRE, place.getNombre());
        values.put(KEY_LONGITUD, place.getLongitud());
        values.put(KEY_LATITUD, place.getLatitud());
        values.put(KEY_TIPO, place.getTipo());
        values.put(KEY_DIRECCION, place.getDireccion());

        db.insert(TABLE_LUGARES,null,values);
        db.close();
    }

    //Read Places ---  SELECT
    public List getAllPlaces(){
        List places = new LinkedList();

        String query = "SELECT * FROM "+TABLE_LUGARES;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query,null);

        Place place = null;
        // moveToFirst is false when the table is empty, so the loop is skipped and an empty list
        // is returned.
        if (cursor.moveToFirst()){
            do {
                place = new Place();
                // The indexes follow the column order in the CREATE statement. For example, index
                // 4 is tipo and index 5 is direccion, which is the reverse of the setter order in
                // Place.
                place.setId(cursor.getInt(0));
                place.setName(cursor.getString(1));
                place.setLongitude(cursor.getDouble(2));
                place.setLatitude(cursor.getDouble(3));
                place.setPlaceType(cursor.getString(4));
                place.setAddress(cursor.getString(5));

                places.add(place);
            }while (cursor.moveToNext());
        }
        db.close();// Closing database connection
        cursor.close(); //Cerramos cursor
        return places;
    }

    //Delete Place
    public int deleteLugar(int id_lugar){
        int rowsAfected = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a selection argument. The result is the number of rows removed, which
        // is 0 when no row has that id.
        rowsAfected = db.delete(TABLE_LUGARES,KEY_ID+"=?", new String[]{String.valueOf(id_lugar)} );
        db.close();

        return rowsAfected;
    }

}
