/*
 * Empty abstract base type that adds no fields or methods.
 */
package app.model;

abstract public class BaseModel {
}
