package app.api;

/**
 * A call whose reply is kept in the session's store, under its URL, parameters, query and
 * language: the same call again is answered from there without asking the server. A price list
 * passes its version as the query, so a new version is fetched anew.
 */
public class CachedCall extends ApiCall {

    private ReplyCache cache;
    private String query;
    private String language;

    public CachedCall(ApiClient api, RequestListener listener, Response response) {
        super(api, listener, response);
    }

    public void setCache(ReplyCache cache) {
        this.cache = cache;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public void send() {
        // Added at send time, so the query and language are sent and also become part of the cache
        // key; a null one is left out of both.
        addParam("query", query);
        addParam("language", language);
        final String cached = cache == null ? null : cache.get(cacheKey());
        if (cached != null) {
            // A cached reply is always read as JSON, whatever type the server sent first.
            readReply(cached, "application/json");
        } else {
            super.send();
        }
    }

    @Override
    protected void onReplyRead(String text) {
        // Error replies are not kept, so the next identical call asks the server again.
        if (cache != null && !getResponse().isError()) {
            cache.put(cacheKey(), text);
        }
    }

    private String cacheKey() {
        final StringBuilder key = new StringBuilder(getUrl());
        for (String[] param : params) {
            key.append('&').append(param[0]).append('=').append(param[1]);
        }
        return key.toString();
    }
}
