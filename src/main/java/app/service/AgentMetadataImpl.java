/*
 * Carries the agent's collection server url, session id and server tokens across a Parcel so they
 * can travel with a request. writeToParcel writes the url, then the session id, then a Bundle of
 * the tokens, and CREATOR reads them back in that same order, so the two must change together.
 * Token writes and reads share the object's lock, and getTokens hands out a copy, so callers never
 * hold the live map.
 */
package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent's metadata as it travels to the service with every request.
 */
public class AgentMetadataImpl implements RequestService.AgentMetadata, Parcelable {

    public static final Creator<AgentMetadataImpl> CREATOR = new Creator<AgentMetadataImpl>() {
        @Override
        public AgentMetadataImpl createFromParcel(Parcel in) {
            AgentMetadataImpl metadata = new AgentMetadataImpl(in.readString(), in.readString());
            // Each Bundle key becomes one token entry.
            Bundle tokens = in.readBundle(AgentMetadataImpl.class.getClassLoader());
            for (String key : tokens.keySet()) {
                metadata.tokens.put(key, tokens.getString(key));
            }
            return metadata;
        }

        @Override
        public AgentMetadataImpl[] newArray(int size) {
            return new AgentMetadataImpl[size];
        }
    };

    public final String serverUrl;
    /**
     * Volatile because setSessionId and getSessionId take no lock, so a change made on one thread
     * is seen by readers on another.
     */
    public volatile String sessionId;
    public final Map<String, String> tokens = new HashMap<>();

    public AgentMetadataImpl(String serverUrl, String sessionId) {
        this.serverUrl = serverUrl;
        this.sessionId = sessionId;
    }

    public synchronized void updateTokens(Map<String, String> values) {
        // Merges: keys not in values keep their old tokens, and keys in both are overwritten.
        tokens.putAll(values);
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public synchronized Map<String, String> getTokens() {
        return new HashMap<>(tokens);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverUrl);
        dest.writeString(sessionId);
        Bundle values = new Bundle();
        // Iterates the copy from getTokens, so a concurrent updateTokens cannot change the map
        // mid-write.
        for (Map.Entry<String, String> token : getTokens().entrySet()) {
            values.putString(token.getKey(), token.getValue());
        }
        dest.writeBundle(values);
    }
}
