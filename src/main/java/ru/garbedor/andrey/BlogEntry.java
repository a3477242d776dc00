/*
 * A plain holder filled by MainActivity's blog listener. A document without a date gets 0 here.
 */
package ru.garbedor.andrey;

/**
 * One blog post, as the Firestore "blog" collection holds it.
 */
class BlogEntry {
    String title, text, link;
    long date;

    BlogEntry(String title, String text, String link, long date) {
        this.title = title;
        this.text = text;
        this.link = link;
        this.date = date;
    }
}
