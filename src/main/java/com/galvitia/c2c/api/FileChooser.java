/*
 * Declares a class with no fields or methods.
 */
package com.galvitia.c2c.api;

public class FileChooser {
}
