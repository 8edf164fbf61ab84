/*
 * Declares an empty public class with no fields or methods.
 */
package kd.bos.login.api;

public class LoginAPI_Test {

}
