/*
 * A Serializable type with no fields, so its instances carry no data.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MaxMin implements Serializable {

}
