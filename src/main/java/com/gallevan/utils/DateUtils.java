/*
 * Turns a date into Spanish upper-case text of the form "DAY, MONTH n" using the deprecated
 * getters of java.sql.Date, which read the default time zone.
 */
package com.gallevan.utils;

import java.sql.Date;

public class DateUtils {
    @SuppressWarnings("deprecation")
    public static String getDate(Date date) {
        String day, month;

        day = "";
        month = "";

        // getDay returns 0 for Sunday through 6 for Saturday.
        switch (date.getDay()) {
            case 0:
                day = "DOMINGO";
                break;
            case 1:
                day = "LUNES";
                break;
            case 2:
                day = "MARTES";
                break;
            case 3:
                day = "MIERCOLES";
                break;
            case 4:
                day = "JUEVES";
                break;
            case 5:
                day = "VIERNES";
                break;
            case 6:
                day = "SABADO";
                break;
        }


        // getMonth is zero-based, so 1 is added to make January 1. For example, 5 March on a
        // Wednesday yields "MIERCOLES, MARZO 5".
        switch (date.getMonth() + 1) {
            case 1:
                month = "ENERO";
                break;
            case 2:
                month = "FEBRERO";
                break;
            case 3:
                month = "MARZO";
                break;
            case 4:
                month = "ABRIL";
                break;
            case 5:
                month = "MAYO";
                break;
            case 6:
                month = "JUNIO";
                break;
            case 7:
                month = "JULIO";
                break;
            case 8:
                month = "AGOSTO";
                break;
            case 9:
                month = "SEPTIEMBRE";
                break;
            case 10:
                month = "OCTUBRE";
                break;
            case 11:
                month = "NOVIEMBRE";
                break;
            case 12:
                month = "DICIEMBRE";
                break;
        }

        // getDate is the day of the month, not a full date.
        return day + ", " + month + " " + date.getDate();
    }
}
