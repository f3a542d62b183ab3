/*
 * Sends a map of fields as a UTF-8 URL-encoded form POST and returns the response body as a
 * string. Only a 200 status yields the body. Any other status yields an empty string, and a thrown
 * exception yields "0," followed by its message. Callers must tell these three outcomes apart from
 * the returned text alone.
 */
package valneria.helper.einvoice;

import valneria.utils.HttpClientHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EInvoiceHttp
{

    public static String postForm(String url, HashMap<String, String> postData)
    {

        StringBuffer responseBuffer = new StringBuffer();
        HttpPost request = new HttpPost(url);
        List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
        // A null map throws here, outside the try block, so the exception reaches the caller
        // instead of becoming a "0," result. The order of form fields follows HashMap iteration
        // order.
        for (String key : postData.keySet())
        {
            nameValues.add(new BasicNameValuePair(key, postData.get(key)));
        }
        try
        {
            request.setEntity(new UrlEncodedFormEntity(nameValues, "UTF-8"));
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = HttpClientHelper.getHttpClient().execute(request);
            if (response.getStatusLine().getStatusCode() == 200)
            {
                String responseString = EntityUtils.toString(response.getEntity());
                if (responseString != null && responseString.length() > 0)
                {
                    responseBuffer.append(responseString);
                }
            }
            else
            {
                // Nothing is read from a non-200 response, but its entity is still consumed so the
                // shared client's connection is released for reuse.
                EntityUtils.consume(response.getEntity());
            }
        }
        catch (ClientProtocolException ex)
        {
            ex.printStackTrace();
            responseBuffer.append("0,").append(ex.getMessage());
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            responseBuffer.append("0,").append(ex.getMessage());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            responseBuffer.append("0,").append(ex.getMessage());
        }
        return responseBuffer.toString();
    }
}
