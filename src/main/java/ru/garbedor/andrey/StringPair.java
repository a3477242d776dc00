/*
 * A plain holder for two strings, first and second, set by the constructor.
 */
package ru.garbedor.andrey;

class StringPair {
    String first, second;

    StringPair(String first, String second)
    {
        this.first= first;
        this.second= second;
    }
}
