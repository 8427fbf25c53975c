/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralvevex.quran;

public class TempCode {
}
