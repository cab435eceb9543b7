package unnamed;

/** One key and value of an event sent to the page. */
public final class JsonField {
    public final String key;
    public final Object value;

    public JsonField(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
