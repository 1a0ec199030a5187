/*
 * Holds one audio file's path, file name and duration. The values are set through package-private
 * setters and read back through the getters.
 */
package teldelix.musicalarm;

public class Song {
    private String path;
    private String fileName;
    private long duration;

    void setPath(String path) {
        this.path = path;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }


    void setDuration(long duration) {
        this.duration = duration;
    }

    long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }
}
