/*
 * Declares an empty class with no fields, constructors or methods.
 */
package kd.bos.share.factroy;

public class ShareFactory {
}
