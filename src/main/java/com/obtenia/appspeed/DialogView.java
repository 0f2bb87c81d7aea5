/*
 * Declares an empty class with no fields or methods.
 */
package com.obtenia.appspeed;

public class DialogView{
}
