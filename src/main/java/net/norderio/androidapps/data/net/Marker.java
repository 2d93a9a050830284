/*
 * Empty interface with no methods; it only adds a type.
 */
package net.norderio.androidapps.data.net;

public interface Marker {

}
