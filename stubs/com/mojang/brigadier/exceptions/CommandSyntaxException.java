// Stand-in for Brigadier's CommandSyntaxException: a command error message, with the input and cursor when known.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }

    public CommandSyntaxException(Message message, String input, int cursor) {
        // Stack traces are never recorded here; Brigadier records them by default.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The message, and where in the input it happened: "... at position 4: pud <--[HERE]". */
    @Override
    public String getMessage() {
        String m = message.getString();
        if (input == null || cursor < 0) return m;
        int c = Math.min(input.length(), cursor);
        return m + " at position " + cursor + ": " + (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}
