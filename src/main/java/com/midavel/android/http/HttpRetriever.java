/*
 * Resolves a string through UrlRecognizer, opens a connection and wraps its input stream and
 * last-modified date in Data. An SSL handshake failure can lead to one retry after the server's
 * certificates are added temporarily, when validation is enabled. The result is null for a
 * malformed URL, a null connection or a handshake failure, and Data with null fields for other IO
 * errors.
 */
package com.midavel.android.http;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

public class HttpRetriever
{
    public static class Data
    {
        /**
         * The stream comes straight from the connection and is not closed here, so closing it is
         * left to the receiver.
         */
        public final InputStream inputStream;
        public final Date modificationDate;

        public Data(InputStream inputStream, Date modificationDate)
        {
            this.inputStream = inputStream;
            this.modificationDate = modificationDate;
        }
    }


    public static Data getData(final String urlString)
    {
        Data result = null;
        final URL url;
        try
        {
            url = new URL(UrlRecognizer.getFinalURL(urlString));

            Exception exception = null;
            boolean untrustedCertificate = false;
            // There are at most two attempts, and the second one happens only through the
            // certificate branch below.
            for(int tries_left = 2; tries_left > 0; --tries_left)
            {
                try
                {
                    final URLConnection connection = NetUtils.setupUrlConnection(url);
                    // getLastModified returns 0 when the header is absent, which gives a Date at
                    // the epoch.
                    if(connection != null) result =
                            new Data(connection.getInputStream(), new Date(connection.getLastModified()));
                }
                catch(SSLHandshakeException e)
                {
                    exception = e;
                    untrustedCertificate = true;
                }
                catch(IOException e)
                {
                    exception = e;
                    // This sets apart an IO failure (Data with null fields) from a handshake
                    // failure, which is caught first as the more specific subclass and leaves
                    // result null.
                    result = new Data(null, null);
                }
                
                if(exception != null)
                {
                    exception.printStackTrace();
                }

                // untrustedCertificate is never reset, so after a second handshake failure this
                // branch runs again, but the loop ends because tries_left reaches zero.
                if(untrustedCertificate && NetUtils.serverCertificatesValidationEnabled())
                {
                    NetUtils.addCertificatesTemporarily(NetUtils.getServerCertificates(url));
                    continue;
                }
                break;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
}
