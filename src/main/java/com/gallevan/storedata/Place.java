/*
 * Holds one saved place: its row id, name, coordinates, address and type. Objects move between the
 * database helper and its callers through the constructors and accessors. The setters use English
 * names, while the matching getters and fields use Spanish ones.
 */
package com.gallevan.storedata;

/**
 * Clase utilizada para definir los atributos que conforman a un lugar
 */

public class Place {
    private int id;
    private String nombre;
    private double longitud;
    private double latitud;
    private String direccion;
    private String tipo;

    public Place(int id, String nombre, double longitud, double latitud, String direccion, String tipo) {
        this.id = id;
        this.nombre = nombre;
        this.longitud = longitud;
        this.latitud = latitud;
        this.direccion = direccion;
        this.tipo = tipo;
    }

    /**
     * Used when reading rows, where each field is filled by a separate setter call.
     */
    public Place(){}

    /**
     * Without an id the field stays 0. That is enough for inserting, because the database helper
     * never reads the id on insert.
     */
    public Place(String nombre, double longitud, double latitud, String direccion, String tipo) {
        this.nombre = nombre;
        this.longitud = longitud;
        this.latitud = latitud;
        this.direccion = direccion;
        this.tipo = tipo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setName(String nombre) {
        this.nombre = nombre;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitude(double longitud) {
        this.longitud = longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitude(double latitud) {
        this.latitud = latitud;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setAddress(String direccion) {
        this.direccion = direccion;
    }

    public String getTipo() {
        return tipo;
    }

    public void setPlaceType(String tipo) {
        this.tipo = tipo;
    }
}
