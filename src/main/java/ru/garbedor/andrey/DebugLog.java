/*
 * Provides a static log hook whose body is empty, so messages produce no output.
 */
package ru.garbedor.andrey;

public class DebugLog {

    public static void log(String s) {
    }
}
