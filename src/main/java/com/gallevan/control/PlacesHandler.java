/*
 * Keeps one shared holder whose place list is read from the local DatabaseHandler. Screens also
 * store values in it and read them back: posicionLista, precioFactura, objMisViajes and
 * objMisReservaciones.
 */
package com.gallevan.control;

import android.content.Context;

import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PlacesHandler {

    private static PlacesHandler control = null;
    private DatabaseHandler db;

    private List lugares = new LinkedList();
    private int posicionLista;
    private int precioFactura;
    private ArrayList objMisViajes;
    private List<ParseObject> objMisReservaciones;

    private PlacesHandler(Context ctx) {

        db = new DatabaseHandler(ctx);

    }
    /**
     * The Context of the first call builds the DatabaseHandler. Later calls return the same
     * instance and ignore their ctx.
     */
    public static PlacesHandler getInstance(Context ctx) {

        if ( control == null ){
            control = new PlacesHandler(ctx);
        }
        return control;

    }
    /**
     * Re-reads every place from the database on each call and replaces lugares. A list passed to
     * setObjMisLugares therefore lasts only until the next read.
     */
    public List<Place> getObjMisLugares() {

        lugares = db.getAllPlaces();
        return lugares;
    }
    public void setObjMisLugares(List<Place> lugares) {
        this.lugares = lugares;
    }
    public int getPosicionLista() {
        return posicionLista;
    }
    public void setPosicionLista(int posicionLista) {
        this.posicionLista = posicionLista;
    }
    public ArrayList getObjMisViajes() {
        return objMisViajes;
    }
    public void setObjMisViajes(ArrayList objMisViajes) {
        this.objMisViajes = objMisViajes;
    }
    public int getPrecioFactura() {
        return precioFactura;
    }
    public void setPrecioFactura(int precioFactura) {
        this.precioFactura = precioFactura;
    }
    public List<ParseObject> getObjMisReservaciones() {
        return objMisReservaciones;
    }
    public void setObjMisReservaciones(List<ParseObject> objMisReservaciones) {
        this.objMisReservaciones = objMisReservaciones;
    }
}
