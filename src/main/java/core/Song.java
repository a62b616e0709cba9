package core;

/**
 * One entry of a playlist. The duration is text in seconds ("245"); type "3" marks a link that
 * opens in another app. The state holds the player's state code (0, 2 or 3) for the list row.
 */
public class Song {

    private final String title, album, artUrl, url, duration, type;
    private int state;

    public Song(String title, String album, String artUrl, String url, String duration, String type) {
        this.title = title;
        this.album = album;
        this.artUrl = artUrl;
        this.url = url;
        this.duration = duration;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
