/*
 * Declares an empty abstract base type with no fields or methods.
 */
package net.norderio.androidapps.definition;

public abstract class BaseModel {

}
