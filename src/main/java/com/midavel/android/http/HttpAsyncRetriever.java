/*
 * Fetches each given URL on a background thread with HttpRetriever.getData and returns a map from
 * the original url string to its Data, which may be null. Duplicate urls collapse into one entry.
 */
package com.midavel.android.http;

import android.os.AsyncTask;

import java.util.HashMap;

public class HttpAsyncRetriever extends AsyncTask<String/*url*/, Void, HttpAsyncRetriever.DataMap>
{
    public static class DataMap extends HashMap<String/*url*/, HttpRetriever.Data>
    {

    }
    @Override
    protected DataMap doInBackground(String... urls)
    {
        DataMap result = new DataMap();
        for(String url : urls)
        {
            result.put(url, HttpRetriever.getData(url));
        }
        return result;
    }
}
