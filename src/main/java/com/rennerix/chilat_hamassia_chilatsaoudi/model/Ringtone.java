package com.rennerix.chilat_hamassia_chilatsaoudi.model;

/**
 * One ringtone of the list: its raw resource, title, drawable name and playback state.
 */
public class Ringtone {
    private String fileName;
    private String title;
    private String image;
    private boolean playing;
    private boolean repeat;
    private int duration;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Duration in milliseconds of the playing sound, 0 when it is not playing.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
