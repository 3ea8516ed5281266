package m.client.library.addon.db;

/**
 * Result of a LocalDb file operation: status SUCCESS or FAIL, the error text of a failure and the
 * database file as path, alias, source (full path) and name.
 */
public class ResultInfo {
    private String status;
    private String error;
    private String path;
    private String alias;
    private String source;
    private String name;

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The wn* forms put the object itself under "status", so it is written as its status */
    @Override
    public String toString() {
        return status;
    }
}
