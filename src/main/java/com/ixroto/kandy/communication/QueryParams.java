/*
 * Keeps HTTP query parameters as an ordered list of name-value pairs, created on the first put or
 * addAll, and renders them as a URL-encoded string. Duplicate names are allowed: put always
 * appends, and getValue and remove act on the first match only. executeRequest copies a set with
 * addAll before removing credentials, so the caller's list keeps them.
 */
package com.ixroto.kandy.communication;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class encapsulates http query.
 */
public final class QueryParams {

    /**
     * Null until the first put or addAll; toQueryString treats null as an empty query.
     */
    private ArrayList<NameValuePair> params;

    public final void addAll(QueryParams queryParams) {

        if (queryParams != null && queryParams.params != null) {
            ArrayList<NameValuePair> queryParamsList = queryParams.params;

            if (params == null) {
                params = new ArrayList<>(queryParamsList.size());
            }

            // Pairs are appended after any existing ones, and the pair objects are shared with the
            // source list.
            for (NameValuePair param : queryParamsList) {
                params.add(param);
            }
        }
    }

    public final void remove(String key) {
        if (params != null) {
            NameValuePair paramToBeRemoved = null;
            if (params != null && !TextUtils.isEmpty(key)) {
                for (NameValuePair existingParam : params) {
                    if (key.equals(existingParam.getName())) {
                        paramToBeRemoved = existingParam;
                        break;
                    }
                }

            }
            // If no pair matched, paramToBeRemoved is null and nothing is removed, because put
            // never stores null.
            params.remove(paramToBeRemoved);
        }
    }

    public final String toQueryString() {
        // Pairs are joined with & in list order; for example, key=k followed by device_id=d gives
        // key=k&device_id=d.
        return params == null ? "" : URLEncodedUtils.format(params, "UTF-8");
    }

    public final void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    public final void put(String key, String value) {

        if(params == null) {
            params = new ArrayList<>();
        }

        params.add(new BasicNameValuePair(key, value));
    }

    /**
     * Returns the value of an http parameter with the given key, or null.
     *
     * @param key
     *            the parameter key.
     * @return the parameter value.
     */
    public final String getValue(String key) {
        String value = null;
        if (params != null && !TextUtils.isEmpty(key)) {
            for (NameValuePair p: params) {
                if (key.equals(p.getName())) {
                    value = p.getValue();
                    break;
                }
            }
        }
        return value;
    }
}
