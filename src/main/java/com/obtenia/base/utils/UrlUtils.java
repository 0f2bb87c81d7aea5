/*
 * Declares an empty public class with no fields or methods.
 */
package com.obtenia.base.utils;

public class UrlUtils {

}
