/*
 * Immutable guide entry that pairs a title with start and end times. All three are stored exactly
 * as passed, and the class does not compare start with end.
 */
package com.welsatro.abplayer;

public final class ProgramTimeSlot {
    private final long startTime;
    private final long endTime;
    private final String title;

    public final String getTitle() {
        return this.title;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public ProgramTimeSlot(long startTime, long endTime, String titulo) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = titulo;
    }
}
