package com.t4l.debug.logs;

import java.util.Date;

/**
 * A comment someone made on a log report. Two comments are equal when their text, author and
 * date are, which is how a report recognizes a comment it already holds.
 */
public class LogComment {

    private final String content;

    private final String author;

    /**
     * Kept as milliseconds, so no Date given in or handed out can change the comment.
     */
    private final long date;

    public LogComment(String content, String author, Date date) {
        // A null date throws too, at getTime below.
        if (content == null || author == null) {
            throw new NullPointerException();
        }
        this.content = content;
        this.author = author;
        this.date = date.getTime();
    }

    public String getContent() {
        return content;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return new Date(date);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogComment)) {
            return false;
        }
        final LogComment c = (LogComment) obj;
        return content.equals(c.content) && author.equals(c.author) && date == c.date;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal comments hash alike.
        return content.hashCode() ^ author.hashCode() ^ (int) date;
    }
}
